package com.jetbrains.cidr;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The test project a test class works on; subclasses inherit it unless they name their own. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CidrTestProject {
  /**
   * One of the shared projects, named by its path relative to the test data.
   */
  CidrTestProjects project();
}
