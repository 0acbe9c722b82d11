// Stand-in for the host IDE's class; holds only the members this project calls.
// Runs a JUnit 3 test class like JUnit's own runner, but reports a test whose assumption fails as skipped, not as
// an error.
package com.intellij.testFramework;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestListener;

import org.junit.internal.AssumptionViolatedException;
import org.junit.internal.runners.JUnit38ClassRunner;
import org.junit.runner.Description;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;

public class JUnit38AssumeSupportRunner extends JUnit38ClassRunner {
  public JUnit38AssumeSupportRunner(Class<?> testClass) {
    super(testClass);
  }

  @Override
  public TestListener createAdaptingListener(RunNotifier notifier) {
    TestListener adapter = super.createAdaptingListener(notifier);
    return new TestListener() {
      @Override
      public void addError(Test test, Throwable e) {
        if (e instanceof AssumptionViolatedException) {
          notifier.fireTestAssumptionFailed(new Failure(Description.createTestDescription(test.getClass(), ((TestCase)test).getName()), e));
        }
        else {
          adapter.addError(test, e);
        }
      }

      @Override
      public void addFailure(Test test, AssertionFailedError e) {
        adapter.addFailure(test, e);
      }

      @Override
      public void startTest(Test test) {
        adapter.startTest(test);
      }

      @Override
      public void endTest(Test test) {
        adapter.endTest(test);
      }
    };
  }
}
