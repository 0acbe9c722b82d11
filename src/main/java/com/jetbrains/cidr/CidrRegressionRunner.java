package com.jetbrains.cidr;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.internal.runners.JUnit38ClassRunner;

/**
 * Runs the tests of a JUnit 3 regression test class grouped by their {@link CidrRegressionTest.Chain}, in the order of
 * the chains, with the {@link CidrRegressionTest.Order#FIRST} test of each chain ahead of the others; tests with no
 * annotation run last. Within a group the tests keep their order.
 */
public class CidrRegressionRunner extends JUnit38ClassRunner {
  public CidrRegressionRunner(@NotNull Class<? extends TestCase> testClass) {
    super(orderedSuite(testClass));
  }

  @NotNull
  private static TestSuite orderedSuite(@NotNull Class<? extends TestCase> testClass) {
    List<Test> tests = Collections.list(new TestSuite(testClass).tests());
    // List.sort is stable, so tests with the same position keep the suite's order.
    tests.sort(Comparator.comparingInt(CidrRegressionRunner::position));
    TestSuite suite = new TestSuite(testClass.getName());
    tests.forEach(suite::addTest);
    return suite;
  }

  private static int position(@NotNull Test test) {
    CidrRegressionTest info = test instanceof TestCase testCase ? getAnnotation(testCase) : null;
    if (info == null) return Integer.MAX_VALUE;
    // Two positions per chain: INITIAL gives 0 for FIRST and 1 for ANY, AFTER_REOPENING 2 and 3;
    // tests with no annotation get MAX_VALUE and go last.
    return info.value().ordinal() * 2 + (info.order() == CidrRegressionTest.Order.FIRST ? 0 : 1);
  }

  /** The annotation of the test's method, or null if it has none. */
  @Nullable
  public static CidrRegressionTest getAnnotation(@NotNull TestCase test) {
    try {
      // getMethod finds public methods only; a test whose name matches none counts as having no
      // annotation.
      return test.getClass().getMethod(test.getName()).getAnnotation(CidrRegressionTest.class);
    }
    catch (NoSuchMethodException e) {
      return null;
    }
  }
}
