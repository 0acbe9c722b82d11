package com.jetbrains.cidr;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The chain a regression test belongs to and its place in it. The tests of a chain share the project that the chain's
 * first test opens; {@link CidrRegressionRunner} runs each chain's {@link Order#FIRST} test before its others.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CidrRegressionTest {
  /**
   * The order of the constants in Chain is the order in which the runner runs the chains.
   */
  Chain value();

  /**
   * By default a test is not its chain's first.
   */
  Order order() default Order.ANY;

  enum Chain {
    /** Starts from a clean copy of the project, with its symbols saved when it closes. */
    INITIAL,
    /** Opens the project, saves and closes it, and opens it again from what was saved. */
    AFTER_REOPENING
  }

  enum Order {
    /** The test that opens the chain's project. */
    FIRST,
    /** Any place after the chain's first test. */
    ANY
  }
}
