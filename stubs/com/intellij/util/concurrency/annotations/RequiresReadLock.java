// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util.concurrency.annotations;

import java.lang.annotation.*;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface RequiresReadLock {
}
