// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.testFramework;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.PARAMETER})
public @interface TestDataFile {
}
