// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.lang.annotation;

public interface ProblemGroup {
}
