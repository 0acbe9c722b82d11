/*
 * Runs a debugger driver against small multi-threaded target programs and checks what it reports
 * about threads: the thread list, stack frames, variables, stepping and console commands on a
 * chosen thread. Each test launches one named scenario with breakpoints, then alternates between
 * waiting for a stop event from the returned queue and calling resume on the shared driver, so
 * every query happens while the target is stopped. Private helpers find threads by looking for a
 * function name in their first frames, locate the main thread's frame by the id saved at the first
 * stop, and build a per-thread frame dump for failure messages.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.CidrDebugProjectMarkup;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrTestProjectDescription;
import com.jetbrains.cidr.FlakyConditionKt;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DriverEvent;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Pattern;

import org.assertj.core.api.Assertions;
import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assume;
import org.junit.Test;

import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DriverEvent.Kind.INTERRUPTED;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.assertNoMoreEvents;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.assertUnorderedLLValues;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.waitForEvent;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.waitOrDrainUntilLine;

/**
 * Tests how {@link DebuggerDriver} works with multi-threaded applications.
 */
public abstract class CidrDebuggerDriverThreadsTestCase<
  PROJECT_FIXTURE extends CidrProjectFixture<?>,
  EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
  DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>>
  extends CidrDebuggerTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE, CidrDebugProjectMarkup> {

  /**
   * Each subclass picks a debugger backend and the fixture project file; the threads target of the
   * debug project markup is always the one built and launched.
   */
  public CidrDebuggerDriverThreadsTestCase(DebuggerDriverKind backend,
                                           String fixtureProjectFileRelativePath) {
    super(backend, CidrDebugProjectMarkup.TARGET_FOR_THREADS,
          new CidrTestProjectDescription(fixtureProjectFileRelativePath));
  }

  /**
   * Builds the markup whose file and line constants give every breakpoint and expected stop
   * location used below.
   */
  @Override
  @NotNull
  protected CidrDebugProjectMarkup createProjectMarkup(@NotNull VirtualFile projectDir) {
    return new CidrDebugProjectMarkup(projectDir);
  }

  /**
   * Check if collecting threads works correctly
   */
  @Test
  public void testCollectingThreads() throws Exception {
    // Skipped when isMSVCRuntime() returns true; Assume makes the test count as ignored rather
    // than failed.
    Assume.assumeFalse("CPP-48686", isMSVCRuntime());
    // Breakpoints are set before, during and after the two forked threads' lifetime, so the stops
    // arrive in that order and each is awaited in turn below.
    final BlockingQueue<? extends DriverEvent> events = startDriverAndLaunch("fork_2_threads", targetExecutionCheckpointEvents(),
                                                                             withBreakpoint(myProjectMarkup.FILE_THREADS,
                                                                                            myProjectMarkup.LINE_THREADS_NOT_STARTED),
                                                                             withBreakpoint(myProjectMarkup.FILE_THREADS,
                                                                                            myProjectMarkup.LINE_THREADS_STARTED),
                                                                             withBreakpoint(myProjectMarkup.FILE_THREADS,
                                                                                            myProjectMarkup.LINE_THREADS_EXITED));

    DebuggerDriver.StopPlace stopPlace = waitForEvent(events, BREAKPOINT).stopPlace;
    //< Stop place - check
    assertFrame(stopPlace.frame, 0, getExpectedSourceFilePath(myProjectMarkup.FILE_THREADS), myProjectMarkup.LINE_THREADS_NOT_STARTED);

    // Queried while stopped at the first breakpoint; the stopping thread must appear in the
    // driver's own thread list.
    List<LLThread> notStartedThreads = myDriver.getThreads();
    assertContainsElements(notStartedThreads, stopPlace.thread);

    // Each resume must be followed by waiting for the next event before querying threads, because
    // the queries are only meaningful while the target is stopped.
    myDriver.resume();

    //< Stop place - check
    stopPlace = waitForEvent(events, BREAKPOINT).stopPlace;
    assertFrame(stopPlace.frame, 0, getExpectedSourceFilePath(myProjectMarkup.FILE_THREADS), myProjectMarkup.LINE_THREADS_STARTED);

    List<LLThread> actualThreads = myDriver.getThreads();
    assertContainsElements(actualThreads, stopPlace.thread);

    //< Two forked threads on the stop place
    final String forkedFuncNameRegex = "forked_thread_func";
    List<LLThread> startedThreads = filterTargetThreads(actualThreads, forkedFuncNameRegex);
    // The thread dump is built only on mismatch, since it fetches frames for every thread and
    // would only slow a passing run.
    if (2 != startedThreads.size()) {
      final String status = dumpThreadsStatus(actualThreads);
      fail(String.format("Expected 2 forked threads, detected: %d\nStatus:\n%s", startedThreads.size(), status));
    }

    myDriver.resume();

    //< Stop place - check
    stopPlace = waitForEvent(events, BREAKPOINT).stopPlace;
    // At this stop the forked threads have been joined, so the same frame-based filter must now
    // find none of them.
    assertFrame(stopPlace.frame, 0, getExpectedSourceFilePath(myProjectMarkup.FILE_THREADS), myProjectMarkup.LINE_THREADS_EXITED);

    actualThreads = myDriver.getThreads();
    assertContainsElements(actualThreads, stopPlace.thread);

    //< No forked threads left
    List<LLThread> exitedThreads = filterTargetThreads(actualThreads, forkedFuncNameRegex);
    if (0 != exitedThreads.size()) {
      final String status = dumpThreadsStatus(actualThreads);
      fail(String.format("Expected 0 forked threads, detected: %d\nStatus:\n%s", exitedThreads.size(), status));
    }
  }

  /*
   * Check if breakpoints can be hit in a child (non-main) thread.
   */
  @Test
  public void testBreakpointInsideThread() throws Exception {
    BlockingQueue<? extends DriverEvent> events = startDriverAndLaunch(
      "fork_thread",
      targetExecutionCheckpointEvents(),
      withBreakpoint(myProjectMarkup.FILE_THREADS, myProjectMarkup.LINE_THREAD_FUNC_INNER)
    );

    DebuggerDriver.StopPlace stopPlace = waitForEvent(events, BREAKPOINT).stopPlace;
    assertFrame(stopPlace.frame, 0, getExpectedSourceFilePath(myProjectMarkup.FILE_THREADS), myProjectMarkup.LINE_THREAD_FUNC_INNER);
    // Reads the variables of the forked thread's top frame by thread id and frame index, so the
    // thread_param and local variables come from the child thread rather than from main.
    assertUnorderedLLValues(myDriver.getVariables(stopPlace.thread.getId(), stopPlace.frame.getIndex()),
                            "thread_param", "local");
  }

  /**
   * Check if information about dynamically generated threads is collected correctly
   */
  @Test
  public void testCollectedThreads() throws Exception {
    Assume.assumeFalse("CPP-48686", isMSVCRuntime());
    // The target forks a chain of three threads, each entering its own breakpoint; the count
    // drives both loops below.
    final int nrTotalForkedThreads = 3;
    BlockingQueue<? extends DriverEvent> events = startDriverAndLaunch(
      "fork_3_threads_chain",
      targetExecutionCheckpointEvents(),
      withBreakpoint(myProjectMarkup.FILE_THREADS, myProjectMarkup.LINE_THREAD_CHAIN_MAIN),
      withBreakpoint(myProjectMarkup.FILE_THREADS, myProjectMarkup.LINE_THREAD_CHAIN_ENTERED),
      withBreakpoint(myProjectMarkup.FILE_THREADS, myProjectMarkup.LINE_THREAD_CHAIN_EXITED)
    );
    DebuggerDriver.StopPlace stopPlace = waitForEvent(events, BREAKPOINT).stopPlace;

    //<Main thread state - check
    assertFrame(stopPlace.frame, 0, getExpectedSourceFilePath(myProjectMarkup.FILE_THREADS), myProjectMarkup.LINE_THREAD_CHAIN_MAIN);
    // The word boundary after the id keeps, for example, Thread-1 from also matching Thread-12;
    // with mainThreadID() at 1 the pattern accepts "Thread-1 ..." only.
    Assertions.assertThat(stopPlace.thread.getDisplayName()).matches("^Thread-" + mainThreadID() + "\\b.*$");
    assertEquals("STOPPED", stopPlace.thread.getState());

    List<LLThread> baseThreads = myDriver.getThreads();
    // Assumes the threads existing at the first stop carry consecutive ids starting at the main
    // thread's id; with main id 1 and three base threads this gives 3, so the first forked thread
    // is expected as Thread-4.
    final int lastBaseThreadId = mainThreadID() + baseThreads.size() - 1;
    assertContainsElements(baseThreads, stopPlace.thread);

    assertEquals(mainThreadID(), stopPlace.thread.getId());

    //< Resume execution and check forked threads creation
    myDriver.resume();
    // On the way in, the i-th stop happens when i chain threads exist, so i is the expected forked
    // count: 1, 2, then 3.
    for (int i = 1; i <= nrTotalForkedThreads; ++i) {
      stopPlace = waitForEvent(events, BREAKPOINT).stopPlace;
      doCheckForkedThreads(stopPlace, myProjectMarkup.LINE_THREAD_CHAIN_ENTERED, baseThreads, lastBaseThreadId, i);

      myDriver.resume();
    }

    //< Resume execution and check forked threads shutdown
    for (int i = nrTotalForkedThreads; i >= 1; --i) {
      stopPlace = waitForEvent(events, BREAKPOINT).stopPlace;
      doCheckForkedThreads(stopPlace, myProjectMarkup.LINE_THREAD_CHAIN_EXITED, baseThreads, lastBaseThreadId, i);

      myDriver.resume();
    }

    // After the last exit stop the process must run to completion with no stray events left in the
    // queue.
    waitForEvent(events, FINISHED);
    assertNoMoreEvents(events);
  }

  /**
   * Checks one stop of the thread chain. The stopped thread's display name must carry the id
   * lastBaseThreadId + nrForkedThreads. Exactly nrForkedThreads threads must have a
   * "fork_thread_chain" frame, and those must be exactly the threads not present at the first
   * stop.
   */
  private void doCheckForkedThreads(@NotNull DebuggerDriver.StopPlace stopPlace,
                                    int line,
                                    @NotNull List<LLThread> baseThreads,
                                    int lastBaseThreadId,
                                    int nrForkedThreads)
    throws ExecutionException, DebuggerCommandException {


    //<Current thread info - check
    assertFrame(stopPlace.frame, 0, getExpectedSourceFilePath(myProjectMarkup.FILE_THREADS), line);

    // Example: with lastBaseThreadId 3 and the second chain thread stopped, the expected name is
    // Thread-5 followed by a word boundary.
    Assertions.assertThat(stopPlace.thread.getDisplayName()).matches("^Thread-" + (lastBaseThreadId + nrForkedThreads) + "\\b.*$");
    final List<LLThread> allThreads = myDriver.getThreads();

    //> All current forked threads number - check
    List<LLThread> forkedThreads = filterTargetThreads(allThreads, "fork_thread_chain");
    if (nrForkedThreads != forkedThreads.size()) {
      final String status = dumpThreadsStatus(allThreads);
      fail(String.format("Expected %d forked threads, detected: %d\nStatus:\n%s", nrForkedThreads, forkedThreads.size(), status));
    }

    assertContainsElements(forkedThreads, stopPlace.thread);
    assertDoesntContain(baseThreads, stopPlace.thread);
    // Removing the base threads from the current list leaves only threads created since the first
    // stop; that set must equal the filtered forked threads, so no unrelated new threads may
    // appear.
    final List<LLThread> newThreads = new ArrayList<LLThread>(allThreads);
    newThreads.removeAll(baseThreads);
    assertSameElements(forkedThreads, newThreads);

    //> Forked threads - check
    assertTrue(nrForkedThreads <= stopPlace.thread.getId());
    for (LLThread thread : forkedThreads) {
      Assertions.assertThat(thread.getDisplayName()).matches("^Thread-\\d+\\b.*$");
      // All forked threads, not only the one that hit the breakpoint, must report the STOPPED
      // state.
      assertEquals("STOPPED", thread.getState());
    }
    assertSize(nrForkedThreads, forkedThreads);
  }

  /**
   * Check if frames for all threads are collected correctly (main thread + forked)
   */
  @Test
  public void testCollectingThreadFrames() throws Exception {
    BlockingQueue<? extends DriverEvent> events = startDriverAndLaunch(
      "fork_thread",
      targetExecutionCheckpointEvents(),
      withBreakpoint(myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING),
      withBreakpoint(myProjectMarkup.FILE_THREADS, myProjectMarkup.LINE_THREAD_FUNC_INNER)
    );

    //<Stop at the beginning of the main function
    DebuggerDriver.StopPlace stopPlace = waitForEvent(events, BREAKPOINT).stopPlace;
    // The first stop is in main, so the main thread's id is captured here for lookups after the
    // target has moved on.
    assertFrame(stopPlace.frame, 0, myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    final long mainThreadId = stopPlace.thread.getId();

    //< Stop inside forked function and check frames collected
    myDriver.resume();
    stopPlace = waitForEvent(events, BREAKPOINT).stopPlace;
    assertFrame(stopPlace.frame, 0, myProjectMarkup.FILE_THREADS, myProjectMarkup.LINE_THREAD_FUNC_INNER);

    // Only the first 100 frames of the forked thread are searched for forked_thread_func, which is
    // enough for the shallow test program.
    LLFrame frame = findFrame(myDriver.getFrames(stopPlace.thread, 0, 100).list, "forked_thread_func");
    assertNotNull(frame);
    // After stopping in another thread, the main thread must still be found by its saved id and
    // still show its main_threads frame.
    checkAndGetMainThreadFrame(mainThreadId);
  }

  /**
   * Check if variables for all threads are collected correctly (main thread + forked)
   */
  @Test
  public void testCollectingThreadVariables() throws Exception {
    BlockingQueue<? extends DriverEvent> events = startDriverAndLaunch(
      "fork_thread",
      targetExecutionCheckpointEvents(),
      withBreakpoint(myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING),
      withBreakpoint(myProjectMarkup.FILE_THREADS, myProjectMarkup.LINE_THREAD_FUNC_INNER)
    );

    //<Stop at the beginning of the main function
    DebuggerDriver.StopPlace stopPlace = waitForEvent(events, BREAKPOINT).stopPlace;
    assertFrame(stopPlace.frame, 0, myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    final long mainThreadId = stopPlace.thread.getId();


    //< Stop inside forked function and check variables collected
    myDriver.resume();
    stopPlace = waitForEvent(events, BREAKPOINT).stopPlace;
    assertFrame(stopPlace.frame, 0, myProjectMarkup.FILE_THREADS, myProjectMarkup.LINE_THREAD_FUNC_INNER);
    assertUnorderedLLValues(myDriver.getVariables(stopPlace.thread.getId(), stopPlace.frame.getIndex()),
                            "thread_param", "local");

    //< Collect variables from main thread
    Pair<LLThread, LLFrame> main = fetchDataFromMainThread(mainThreadId);
    // Reads variables from the main thread's frame while the current stop is in the forked thread,
    // so argc, argv and i prove the driver switched context.
    assertUnorderedLLValues(myDriver.getVariables(main.first.getId(), main.second.getIndex()),
                            "argc", "argv", "i");
  }

  /**
   * Check if stepping is working properly inside a currently stopped thread
   */
  @Test
  public void testSteppingInsideStoppedThread() throws Exception {
    BlockingQueue<? extends DriverEvent> events = startDriverAndLaunch(
      "fork_thread",
      targetExecutionCheckpointEvents(),
      withBreakpoint(myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING),
      withBreakpoint(myProjectMarkup.FILE_THREADS, myProjectMarkup.LINE_THREAD_FUNC_INNER)
    );

    //<Stop at the beginning of the main function
    DebuggerDriver.StopPlace stopPlace = waitForEvent(events, BREAKPOINT).stopPlace;
    assertFrame(stopPlace.frame, 0, myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    final long mainThreadId = stopPlace.thread.getId();

    //< Stop inside forked function
    myDriver.resume();
    stopPlace = waitForEvent(events, BREAKPOINT).stopPlace;
    assertFrame(stopPlace.frame, 0, myProjectMarkup.FILE_THREADS, myProjectMarkup.LINE_THREAD_FUNC_INNER);

    //< Step out of inner thread function after fetching data from the main thread
    fetchDataFromMainThread(mainThreadId);
    myDriver.stepOut(stopPlace.thread, false);
    long originalThreadId = stopPlace.thread.getId();

    // Step-out completion is reported as an INTERRUPTED event, not BREAKPOINT; the thread that
    // stops must be the one that was stepped.
    stopPlace = waitForEvent(events, INTERRUPTED).stopPlace;
    assertEquals(originalThreadId, stopPlace.thread.getId());
  }

  /**
   * Check if LLDB/GDB commands are evaluated properly on the different (non-current) threads
   */
  @Test
  public void testEvaluateOnCorrectThread() throws Exception {
    // Accepts an optional "(type) " prefix, an optional "$N = " history label and then digits and
    // a newline, so both "(int) $1 = 42\n" and a bare "42\n" match.
    final Pattern consolePattern = Pattern.compile("(\\(\\w+\\) )?(\\$\\d+ = )?\\d+\\n");

    BlockingQueue<? extends DriverEvent> events = startDriverAndLaunch(
      "fork_thread",
      targetExecutionCheckpointEvents(),
      withBreakpoint(myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING),
      withBreakpoint(myProjectMarkup.FILE_THREADS, myProjectMarkup.LINE_THREAD_FUNC_INNER));

    //< Stop at the beginning of the main function
    DebuggerDriver.StopPlace stopPlace = waitForEvent(events, BREAKPOINT).stopPlace;
    assertFrame(stopPlace.frame, 0, myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MAIN_BEGINNING);
    final long mainThreadId = stopPlace.thread.getId();

    myDriver.resume();

    //< Stop at the beginning of the inner thread function
    stopPlace = waitForEvent(events, BREAKPOINT).stopPlace;
    assertFrame(stopPlace.frame, 0, myProjectMarkup.FILE_THREADS, myProjectMarkup.LINE_THREAD_FUNC_INNER);

    // The output spy is installed before any command, so lines produced by the first print are not
    // missed.
    BlockingQueue<String> outputLines = spyOnOutputLines();
    final Pair<LLThread, LLFrame> main = fetchDataFromMainThread(mainThreadId);

    //< Check if "print" console command fire at the current thread
    myDriver.executeInterpreterCommand("print local");
    waitOrDrainUntilLine(outputLines, consolePattern);

    //< Check if "print" command can specify target thread
    myDriver.executeInterpreterCommand(stopPlace.thread.getId(), stopPlace.frame.getIndex(), "print local");
    waitOrDrainUntilLine(outputLines, consolePattern);

    //< Check if "print" command can specify the main thread other than the current
    myDriver.executeInterpreterCommand(main.first.getId(), main.second.getIndex(), "print argc");
    waitOrDrainUntilLine(outputLines, consolePattern);

    //< Return to the current thread and print again
    myDriver.executeInterpreterCommand("print local");
    waitOrDrainUntilLine(outputLines, consolePattern);
  }

  /**
   * Finds the main thread and its main_threads frame by saved id, then reads that frame's
   * variables. The result of getVariables is discarded; the call only makes the driver run a query
   * on a non-current thread before the caller goes on.
   */
  private @NotNull Pair<LLThread, LLFrame> fetchDataFromMainThread(long mainThreadId) throws ExecutionException, DebuggerCommandException {
    final Pair<LLThread, LLFrame> threadAndFrame = checkAndGetMainThreadFrame(mainThreadId);

    final LLThread mainThread = threadAndFrame.first;
    final LLFrame frame = threadAndFrame.second;
    myDriver.getVariables(mainThread, frame);

    return threadAndFrame;
  }

  private @NotNull Pair<LLThread, LLFrame> checkAndGetMainThreadFrame(long mainThreadId) throws ExecutionException, DebuggerCommandException {
    final List<LLThread> threads = myDriver.getThreads();
    // Matches by id, not by object identity, because each getThreads call returns a fresh list of
    // thread objects.
    final LLThread mainThread = ContainerUtil.find(threads, thread -> thread.getId() == mainThreadId);
    assertNotNull("Main thread not found among " + threads, mainThread);

    // Searches the first 100 frames of the main thread's stack for the function named
    // main_threads.
    final List<LLFrame> frames = myDriver.getFrames(mainThread, 0, 100, false).list;

    final LLFrame frame = findFrame(frames, "main_threads");
    // The condition passed is that main_threads was not found. The message includes the fetched
    // frames, and a missing frame can still be returned as null in the pair.
    FlakyConditionKt.flakyCondition("Main thread stack appears to be incomplete: " + frames, frame == null);

    return Pair.create(mainThread, frame);
  }

  /**
   * functionName is used as a regex fragment wrapped in ".*", so it matches anywhere in the
   * frame's function string. Characters with regex meaning in the name would be interpreted, not
   * taken literally.
   */
  private static @Nullable LLFrame findFrame(@NotNull List<LLFrame> frames, @RegExp String functionName) {
    return ContainerUtil.find(frames, frame -> frame.getFunction().matches(".*" + functionName + ".*"));
  }

  /**
   * Keeps each thread whose first 100 frames contain a function matching funcName. It makes one
   * getFrames call per thread, so the cost grows with the thread count, and an empty input gives
   * an empty list.
   */
  private @NotNull List<LLThread> filterTargetThreads(@NotNull List<LLThread> threads,
                                                      @NotNull @RegExp String funcName)
    throws ExecutionException, DebuggerCommandException {

    final List<LLThread> targetThreads = new ArrayList<LLThread>();
    for(LLThread thread: threads) {
      final LLFrame frame = findFrame(myDriver.getFrames(thread, 0, 100).list, funcName);
      if(frame != null) {
        targetThreads.add(thread);
      }
    }

    return targetThreads;
  }


  /**
   * Formats one line per thread: the thread, " : ", then at most its first 20 frames, with "..."
   * appended when the driver reports more frames beyond those. Only used to enrich failure
   * messages.
   */
  private @NotNull String dumpThreadsStatus(@NotNull List<LLThread> threads) throws ExecutionException, DebuggerCommandException {
    StringBuilder threadsState = new StringBuilder();
    for(LLThread thread: threads) {
      threadsState.append(thread.toString());
      threadsState.append(" : ");
      final DebuggerDriver.ResultList<LLFrame> frames = myDriver.getFrames(thread, 0, 20);
      threadsState.append(frames.list);
      if (frames.hasMore) {
        threadsState.append("...");
      }
      threadsState.append("\n");
    }

    return threadsState.toString();
  }
}
