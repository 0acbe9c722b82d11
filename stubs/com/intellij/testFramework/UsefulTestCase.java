// Stand-in for the host IDE's class; holds only the members this project calls.
// A JUnit 3 TestCase: shouldRunTest() decides before setUp whether the test runs; setUp, the test and
// tearDown run on the event dispatch thread unless runInDispatchThread() says otherwise, and tearDown
// runs even when setUp fails. The stand-in runs no coroutines: runFromCoroutine() and its timeout
// change nothing.
package com.intellij.testFramework;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.ThrowableRunnable;

import java.awt.EventQueue;
import java.time.Duration;

import junit.framework.TestCase;

public abstract class UsefulTestCase extends TestCase {
  private Disposable myTestRootDisposable;

  protected Duration getCoroutineTimeout() {
    return Duration.ofMinutes(1);
  }

  protected boolean runFromCoroutine() {
    return false;
  }

  protected boolean shouldRunTest() {
    return true;
  }

  protected boolean runInDispatchThread() {
    return true;
  }

  protected boolean shouldContainTempFiles() {
    return true;
  }

  public Disposable getTestRootDisposable() {
    if (myTestRootDisposable == null) myTestRootDisposable = Disposer.newDisposable();
    return myTestRootDisposable;
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }

  @Override
  protected void tearDown() throws Exception {
    try {
      if (myTestRootDisposable != null) Disposer.dispose(myTestRootDisposable);
    }
    finally {
      myTestRootDisposable = null;
      super.tearDown();
    }
  }

  protected void runTestRunnable(ThrowableRunnable<Throwable> testRunnable) throws Throwable {
    testRunnable.run();
  }

  @Override
  public void runBare() throws Throwable {
    if (!shouldRunTest()) return;
    ThrowableRunnable<Throwable> wholeTest = () -> {
      Throwable failure = null;
      try {
        setUp();
        runTestRunnable(this::runTest);
      }
      catch (Throwable t) {
        failure = t;
      }
      try {
        tearDown();
      }
      catch (Throwable t) {
        if (failure == null) failure = t;
        else failure.addSuppressed(t);
      }
      if (failure != null) throw failure;
    };
    if (!runInDispatchThread() || EventQueue.isDispatchThread()) {
      wholeTest.run();
      return;
    }
    Throwable[] failure = new Throwable[1];
    EventQueue.invokeAndWait(() -> {
      try {
        wholeTest.run();
      }
      catch (Throwable t) {
        failure[0] = t;
      }
    });
    if (failure[0] != null) throw failure[0];
  }
}
