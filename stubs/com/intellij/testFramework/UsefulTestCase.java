// Stand-in for the host IDE's class; holds only the members this project calls.
// A JUnit 3 TestCase: shouldRunTest() decides before setUp whether the test runs; setUp, the test and
// tearDown run on the event dispatch thread unless runInDispatchThread() says otherwise, and tearDown
// runs even when setUp fails. The stand-in runs no coroutines: runFromCoroutine() and its timeout
// change nothing.
package com.intellij.testFramework;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ThrowableRunnable;

import java.awt.EventQueue;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import junit.framework.TestCase;

public abstract class UsefulTestCase extends TestCase {
  public static final boolean IS_UNDER_TEAMCITY = System.getenv("TEAMCITY_VERSION") != null;
  protected static final Logger LOG = Logger.getInstance(UsefulTestCase.class);

  private Disposable myTestRootDisposable;
  private final List<Throwable> mySuppressedExceptions = new ArrayList<>();

  /** The test name less its "test" prefix, with the first letter lower-cased if asked (unless it starts an acronym). */
  public static String getTestName(String name, boolean lowercaseFirstLetter) {
    String trimmed = name.startsWith("test") ? name.substring("test".length()) : name;
    return lowercaseFirstLetter ? StringUtil.decapitalize(trimmed) : trimmed;
  }

  protected String getTestName(boolean lowercaseFirstLetter) {
    return getTestName(getName(), lowercaseFirstLetter);
  }

  public static <T> T assertInstanceOf(Object o, Class<T> aClass) {
    assertNotNull("Expected instance of " + aClass.getName() + " but got null", o);
    assertTrue("Expected instance of " + aClass.getName() + " but got " + o.getClass().getName(), aClass.isInstance(o));
    return aClass.cast(o);
  }

  public static void assertEmpty(Collection<?> collection) {
    assertEmpty("", collection);
  }

  public static void assertEmpty(String errorMessage, Collection<?> collection) {
    assertTrue(errorMessage + " " + collection, collection.isEmpty());
  }

  public static void assertSize(int expectedSize, Collection<?> collection) {
    assertEquals(toString(collection), expectedSize, collection.size());
  }

  public static void assertSize(int expectedSize, Object[] array) {
    assertSize(expectedSize, Arrays.asList(array));
  }

  /** The same elements, in any order. */
  @SafeVarargs
  public static <T> void assertSameElements(Collection<? extends T> actual, T... expected) {
    // Compares only printed forms, so unequal items that print alike pass; the IDE's version
    // compares the items themselves.
    assertEquals(toString(Arrays.asList(expected).stream().map(String::valueOf).sorted().toList()),
                 toString(actual.stream().map(String::valueOf).sorted().toList()));
  }

  public static void assertNotEmpty(Collection<?> collection) {
    assertFalse("Collection is empty", collection.isEmpty());
  }

  @SafeVarargs
  public static <T> void assertOrderedEquals(Collection<? extends T> actual, T... expected) {
    assertOrderedEquals("", actual, expected);
  }

  @SafeVarargs
  public static <T> void assertOrderedEquals(String errorMessage, Collection<? extends T> actual, T... expected) {
    if (!Arrays.asList(expected).equals(new ArrayList<>(actual))) {
      assertEquals(errorMessage, toString(Arrays.asList(expected)), toString(actual));
      fail(errorMessage + ": the items print alike but differ");
    }
  }

  public static <T> void assertOrderedEquals(String errorMessage, Iterable<? extends T> actual, Collection<? extends T> expected) {
    List<T> actualList = new ArrayList<>();
    actual.forEach(actualList::add);
    if (!new ArrayList<>(expected).equals(actualList)) {
      assertEquals(errorMessage, toString(expected), toString(actualList));
      fail(errorMessage + ": the items print alike but differ");
    }
  }

  @SafeVarargs
  public static <T> void assertContainsElements(Collection<? extends T> collection, T... expected) {
    List<T> missing = new ArrayList<>(Arrays.asList(expected));
    missing.removeAll(collection);
    assertTrue("Missing " + missing + " in " + collection, missing.isEmpty());
  }

  /** The expected items stand in the collection one after another, in this order. */
  @SafeVarargs
  public static <T> void assertContainsOrdered(Collection<? extends T> collection, T... expected) {
    assertTrue("No " + Arrays.asList(expected) + " in order in " + collection,
               Collections.indexOfSubList(new ArrayList<>(collection), Arrays.asList(expected)) >= 0);
  }

  @SafeVarargs
  public static <T> void assertDoesntContain(Collection<? extends T> collection, T... notExpected) {
    List<T> found = new ArrayList<>(Arrays.asList(notExpected));
    found.retainAll(collection);
    assertTrue("Found " + found + " in " + collection, found.isEmpty());
  }

  @SafeVarargs
  public static <T> void assertOneOf(T value, T... values) {
    assertTrue(value + " should be one of " + Arrays.toString(values), Arrays.asList(values).contains(value));
  }

  /** The items, a line each. */
  public static String toString(Collection<?> collection) {
    return collection.stream().map(String::valueOf).collect(Collectors.joining("\n"));
  }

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

  /** The IDE's home: the stand-in platform has none of its own, so it is the folder the tests run in. */
  protected static String getHomePath() {
    return System.getProperty("user.dir");
  }

  public Disposable getTestRootDisposable() {
    if (myTestRootDisposable == null) myTestRootDisposable = Disposer.newDisposable();
    return myTestRootDisposable;
  }

  /** Disposes the disposable with the test's root disposable, after the test. */
  public <T extends Disposable> T disposeOnTearDown(T disposable) {
    Disposer.register(getTestRootDisposable(), disposable);
    return disposable;
  }

  /** Keeps a failure that must not stop the rest of tearDown; the test fails with it once tearDown is done. */
  protected void addSuppressedException(Throwable e) {
    mySuppressedExceptions.add(e);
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
      for (Throwable t : mySuppressedExceptions) {
        if (failure == null) failure = t;
        else failure.addSuppressed(t);
      }
      mySuppressedExceptions.clear();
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
