/*
 * Runs debugger tests that stop a C++ debuggee at breakpoints in an STL fixture file and check how
 * standard-library values are shown: containers, smart pointers, chrono types, strings, optional,
 * variant and more. Most tests follow the same order. They toggle a breakpoint at a line from
 * myProjectMarkup, start a session for a named target and wait for the pause, then read the
 * frame's variables with collectVars and match each name, type and value against regular
 * expressions. The paging tests skip the session layer and call the DebuggerDriver directly,
 * reading LLValue children in offset and count ranges. Expected text differs by backend and by
 * target, so private helpers build patterns from a GDB-side and an LLDB-side string, and one check
 * helper per container kind is shared by its value, reference and pointer tests.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.TestModeFlags;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.XTestValueNode;
import com.intellij.xdebugger.frame.XNamedValue;
import com.intellij.xdebugger.frame.XValue;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DriverEvent;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver.ResultList;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrRichValuePresentation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Pattern;

import org.assertj.core.api.Assertions;
import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

import static com.intellij.xdebugger.XDebuggerAssertions.assertCurrentPosition;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariable;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariableTypeMatches;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariableValue;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariableValueMatches;
import static com.intellij.xdebugger.XDebuggerAssertions.collectChildren;
import static com.intellij.xdebugger.XDebuggerAssertions.computePresentation;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.assertLLValue;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.assertResultList;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.findVar;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.findVariable;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.waitForEvent;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingUtilKt.computeValue;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingUtilKt.toggleBreakpoint;

/**
 * Abstract test base that concrete subclasses bind to a project fixture, an execution fixture and
 * a debugging fixture. Inherited fields such as myBackend, myTargetName, myDriver and
 * myProjectMarkup decide which breakpoint lines are used and which expected text applies.
 */
public abstract class CidrDebuggingSTLValuesTestCase<PROJECT_FIXTURE extends CidrProjectFixture<?>, EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>, DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>>
  extends CidrDebuggingWithDebugProjectTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE> {


  /**
   * The parameters arrive as target name, backend, path, but the super call passes backend first
   * and target name second, so the two must not be swapped when a subclass calls this.
   */
  public CidrDebuggingSTLValuesTestCase(String targetName, DebuggerDriverKind backend, String fixtureProjectFileRelativePath) {
    super(backend, targetName, fixtureProjectFileRelativePath);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // waitForResolve runs after the base setup, so every test starts only once that wait has
    // returned. Tests that toggle a breakpoint usually call it again before launching.
    waitForResolve();
  }

  @Test
  public void testValuesOfStringStream() throws Exception {
    // The breakpoint is set before waitForResolve and before the session starts, so the first
    // pause can land on this line.
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_STRING_STREAM);
    waitForResolve();

    startDebugSessionAndWaitForPause("stl_stringstream");

    // Frame variables are read with argument 0 here, while the uninitialized-stream test reads
    // with 1, so the two tests look at different variable sets.
    final List<XValue> vars = collectVars(0);
    final XValue sstream = findVar(vars, "sstream");

    // There are three expectations. For GDB, the test only checks that the presentation is not the
    // printer-instantiation failure text. For LLDB with natvis, it expects a brace-opened summary.
    // For other LLDB runs, it expects an empty value, with the last check depending on
    // isMacHost().
    if (myBackend == DebuggerDriverKind.GDB) {
      final XTestValueNode node = computePresentation(sstream);
      Assert.assertNotEquals("Cannot instantiate printer for default visualizer", node.myValue);
    } else if (isLLDBNatvisEnabled()) {
      // The pattern needs a literal opening brace followed by at least one more character, so an
      // empty value or a value without a leading brace fails.
      assertVariableValueMatches(sstream, "sstream", null, "\\{.+");
    } else {
      assertVariable(sstream, "sstream", null, "", isMacHost());
    }
  }

  @Test
  public void testValuesOfUninitializedStringStream() throws Exception {
    // On GDB this assumption ends the test as skipped rather than failed.
    assumeBackendKind().isNotGDB();

    // The values filter is switched off in the debugger settings before the session starts, so the
    // variable list read below is not shaped by that filter.
    CidrDebuggerSettings.getInstance().setValuesFilterEnabled(false);

    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_STRING_STREAM_UNINITIALIZED);
    waitForResolve();

    startDebugSessionAndWaitForPause("stl_stringstream");

    if (isLLDBNatvisEnabled()) {
      // Both branches read variables with argument 1, where the first test used 0. The natvis
      // branch expects a brace-opened value and the other branch expects an empty one.
      assertVariableValueMatches(collectVars(1), "sstream", null, "\\{.+");
    } else {
      assertVariable(collectVars(1), "sstream", null, "", null);
    }
  }

  @Test
  public void testMapChildren() throws Exception {
    // The driver is launched with two breakpoints in the map fixture. The returned queue delivers
    // driver events in order, so the first BREAKPOINT taken from it is the first stop, and the
    // next one, after resume, is the second.
    final BlockingQueue<? extends DriverEvent> events = startDriverAndLaunch("stl_map_with_elements",
                                                                             targetExecutionCheckpointEvents(),
                                                                             withBreakpoint(myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_MAP_WITH_ELEMENTS_1),
                                                                             withBreakpoint(myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_MAP_WITH_ELEMENTS_2));
    // waitForEvent takes events from the queue until a BREAKPOINT arrives. Its stopPlace carries
    // the thread and frame used to list variables.
    DebuggerDriver.StopPlace stopPlace = waitForEvent(events, BREAKPOINT).stopPlace;
    List<LLValue> vars = myDriver.getVariables(stopPlace.thread, stopPlace.frame);

    LLValue map = findVariable("m", vars);

    // The expected entries map the keys "0" to "19" to values twice as large, for example "7" to
    // "14". checkMapElement removes each key it meets, so a key reported twice finds null and
    // fails.
    HashMap<String, String> expectedElements = new HashMap<>();
    for (int i = 0; i < 20; i++) {
      expectedElements.put(Integer.toString(i), Integer.toString(i * 2));
    }

    // At the first stop m is checked for 10 children. The 10 sits in the LLDB slot of selectDriver
    // and null in the GDB slot, matching how quotedValue passes its GDB text first and its LLDB
    // text second.
    assertLLValue(myDriver, map, "m", null, null, true, Ref.create(selectDriver(null, 10)));
    // This requests a window starting at offset 2 with at most 5 children. The boolean in
    // assertResultList is the more-children flag. Here 2+5 = 7 is less than 10, so 5 items come
    // back and the flag must be true.
    ResultList<LLValue> children = myDriver.getVariableChildren(map, 2, 5);
    assertResultList(children, 5, true);
    for (LLValue v : children.list) {
      checkMapElement(expectedElements, v);
    }

    // Each map element has exactly two children, first and second. Requesting 0..2 returns both
    // with nothing left. Requesting 0..1 returns one with more left. Requesting from 1 returns one
    // with nothing left, and requesting from 2 returns nothing.
    assertResultList(myDriver.getVariableChildren(children.list.get(0), 0, 2), 2, false);
    assertResultList(myDriver.getVariableChildren(children.list.get(0), 0, 1), 1, true);
    assertResultList(myDriver.getVariableChildren(children.list.get(0), 1, 1), 1, false);
    assertResultList(myDriver.getVariableChildren(children.list.get(0), 2, 2), 0, false);

    // Windows past the end are clamped. A count of 5 on a two-child pair gives 2. Offset 9 on a
    // 10-entry map gives only index 9, and offset 10 gives nothing, in each case with the flag
    // false. Asking for 9 of 10 leaves one over, so the flag is true.
    assertResultList(myDriver.getVariableChildren(children.list.get(0), 0, 5), 2, false);
    assertResultList(myDriver.getVariableChildren(        map         , 9, 5), 1, false);
    assertResultList(myDriver.getVariableChildren(        map         , 0, 10), 10, false);
    assertResultList(myDriver.getVariableChildren(        map         , 0, 9), 9, true);
    assertResultList(myDriver.getVariableChildren(        map         , 10, 5), 0, false);

    // After resuming, the second breakpoint has to be awaited and the variables fetched again from
    // the new stopPlace. The old LLValue of m belongs to the previous stop.
    myDriver.resume();
    stopPlace = waitForEvent(events, BREAKPOINT).stopPlace;
    vars = myDriver.getVariables(stopPlace.thread, stopPlace.frame);

    map = findVariable("m", vars);

    // At the second stop the same variable is expected to hold 20 children in the LLDB slot.
    assertLLValue(myDriver, map, "m", null, null, true, Ref.create(selectDriver(null, 20)));
    // Offset 9 with count 5 covers indices 9..13 of 20, so 5 items come back and more remain.
    children = myDriver.getVariableChildren(map, 9, 5);
    assertResultList(children, 5, true);
    // expectedElements still lacks the five keys consumed at the first stop from indices 2..6. So
    // the entries at indices 9..13 must carry keys different from those, or assertNotNull in
    // checkMapElement fails.
    for (LLValue v : children.list) {
      checkMapElement(expectedElements, v);
    }
  }

  @Test
  public void testPartialContainersValues() throws Exception {
    // One breakpoint in a fixture holding a list and a map of 200 elements each, and a list and a
    // map of 20 elements each.
    final BlockingQueue<? extends DriverEvent> events = startDriverAndLaunch("stl_containers_large_small",
                                                                             targetExecutionCheckpointEvents(),
                                                                             withBreakpoint(myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_CONTAINERS_LARGE_SMALL));

    DebuggerDriver.StopPlace stopPlace = waitForEvent(events, BREAKPOINT).stopPlace;

    List<LLValue> vars = myDriver.getVariables(stopPlace.thread, stopPlace.frame);

    LLValue largeList = findVariable("largeList", vars);
    LLValue largeMap = findVariable("largeMap", vars);
    LLValue smallList = findVariable("smallList", vars);
    LLValue smallMap = findVariable("smallMap", vars);

    // The large containers are expected to report 200 children in the LLDB slot of selectDriver
    // and the small ones 20, while the names, types and values at this level are left unchecked.
    assertLLValue(myDriver, largeList, null, null, null, true, Ref.create(selectDriver(null, 200)));
    assertLLValue(myDriver, largeMap, null, null, null, true, Ref.create(selectDriver(null, 200)));

    assertLLValue(myDriver, smallList, null, null, null, true, Ref.create(selectDriver(null, 20)));
    assertLLValue(myDriver, smallMap, null, null, null, true, Ref.create(selectDriver(null, 20)));

    // Key and value are the same number as text, for example "42" to "42". Each map entry read
    // below removes its key, so the map must be empty once every entry has been checked.
    HashMap<String, String> largeHashMap = new HashMap<>();
    for (int i = 0; i < 200; i++) {
      largeHashMap.put(Integer.toString(i), Integer.toString(i));
    }

    HashMap<String, String> smallHashMap = new HashMap<>();
    for (int i = 0; i < 20; i++) {
      smallHashMap.put(Integer.toString(i), Integer.toString(i));
    }

    // read the large containers in chunks of 50 children
    for (int i = 0; i < 200; i += 50) {
      // The chunks start at 0, 50, 100 and 150. The more-children flag is expected true while i <
      // 150. It is false only at i = 150, because 150+50 reaches the end at 200.
      ResultList<LLValue> listChildren = myDriver.getVariableChildren(largeList, i , 50);
      assertResultList(listChildren, 50, i < 150);

      // The map is paged with the same offsets as the list, so both containers are checked for the
      // same 50-item windows.
      ResultList<LLValue> mapChildren = myDriver.getVariableChildren(largeMap, i, 50);
      assertResultList(mapChildren, 50, i < 150);

      for (int j = 0; j < 50; j++) {
        // Each list child is named by its absolute index and holds that index as its int value.
        // For example, i = 100 and j = 7 expects name "[107]" and value "107".
        assertLLValue(myDriver, listChildren.list.get(j), "[" + (i+j) + "]", "int", Integer.toString(i+j), false, 0);
        checkMapElement(largeHashMap, mapChildren.list.get(j));
      }
    }

    // An empty map proves that all 200 keys were seen exactly once across the four chunks.
    assertEquals(0, largeHashMap.size());

    // The small containers are read in a single request of exactly their size, so all 20 items
    // come back and the flag must be false.
    ResultList<LLValue> children = myDriver.getVariableChildren(smallList, 0, 20);
    ResultList<LLValue> mapChildren = myDriver.getVariableChildren(smallMap, 0, 20);
    assertResultList(children, 20, false);
    assertResultList(mapChildren, 20, false);

    for (int i = 0; i < 20; i++) {
      assertLLValue(myDriver, children.list.get(i), "[" + i + "]", "int", Integer.toString(i), false, 0);
      checkMapElement(smallHashMap, mapChildren.list.get(i));
    }

    // As with the large map, every one of the 20 keys must have been consumed.
    assertEquals(0, smallHashMap.size());
  }

  /**
   * Checks a single map child. It must have two children and a type matching mapKeyValue("int",
   * "int"). Its key, read from the first child, must still be in expectedElements. The key is
   * removed there, and the value stored under it must equal the second child's data.
   */
  private void checkMapElement(HashMap<String, String> expectedElements, LLValue mapElem) throws Exception {
    assertLLValue(myDriver, mapElem, null, null, null, true, 2);
    Assertions.assertThat(mapElem.getType()).matches(mapKeyValue("int", "int"));
    ResultList<LLValue> mapPair = myDriver.getVariableChildren(mapElem, 0, 2);
    assertResultList(mapPair, 2, false);
    // The key text comes from the driver's data for the first child. It is used both as the lookup
    // key and, below, to build the element's expected name.
    String expectedKey = myDriver.getData(mapPair.list.get(0)).getValue();
    // remove returns null for a key that is absent or already consumed, and assertNotNull then
    // fails.
    final String expectedValue = expectedElements.remove(expectedKey);
    assertNotNull(expectedValue);
    assertEquals(expectedValue, myDriver.getData(mapPair.list.get(1)).getValue());

    // The element's name must be the key in brackets, for example key "7" gives "[7]", and its
    // value must be empty.
    assertLLValue(myDriver, mapElem, "[" + expectedKey + "]", null, "", null, null);
    // The key child is named first with type const int, and the value child is named second with
    // type int, each holding the matching number with no children.
    assertLLValue(myDriver, mapPair.list.get(0), "first", "const int", expectedKey, false, 0);
    assertLLValue(myDriver, mapPair.list.get(1), "second", "int", expectedValue, false, 0);
  }

  @Test
  public void testMapMultisetToDouble() throws Exception {
    // Two breakpoints bracket the code that builds a vector of maps from multiset to double. The
    // test starts at the first and must end at the second.
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_MAP_MULTISET_TO_DOUBLE_START);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_MAP_MULTISET_TO_DOUBLE_END);
    waitForResolve();

    final BlockingQueue<DebuggerState> state =
      startDebugSessionAndWaitForPause("stl_map_multiset_to_double");

    assertCurrentPosition(getSession(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_MAP_MULTISET_TO_DOUBLE_START);

    // GDB steps over seven times from the start line, and LLDB resumes once to the end breakpoint.
    // Both paths read the variables at every pause on the way, so a failure to read any
    // intermediate state shows up here, and both must reach the end line asserted afterwards.
    if (myBackend == DebuggerDriverKind.GDB) {
      for (int i = 0; i < 7; i++) {
        collectVars(0);

        getSession().stepOver(false);
        // RESUMED is awaited before PAUSED, so the pause taken from the queue belongs to this step
        // and not to the stop before it.
        waitForEvent(state, DebuggerState.RESUMED);
        waitForEvent(state, PAUSED);
      }
    }
    else {
      collectVars(0);

      getSession().resume();
      waitForEvent(state, DebuggerState.RESUMED);
      waitForEvent(state, PAUSED);
    }

    // Both branches must finish on the end breakpoint line.
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_MAP_MULTISET_TO_DOUBLE_END);

    final List<XValue> vars = collectVars(0);
    final XValue vec = findVar(vars, "vec");
    // The optional (.+?::)? groups accept an extra namespace level after std::, and the optional
    // groups let the template arguments and the allocator be present or absent, as different
    // printers spell them.
    assertVariableTypeMatches(vec, "vec", "std::(.+?::)?vector<std::(.+?::)?map(<std::(.+?::)?multiset(<int>)?, double>)?(, std::(.+?::)?allocator)? ?>");

    // The vector holds exactly one map, and that map holds exactly one entry.
    final List<XValue> vecElements = collectChildren(vec);
    assertSize(1, vecElements);
    final XValue map = vecElements.get(0);
    assertVariableTypeMatches(map, "[0]", "std::(.+?::)?map<std::(.+?::)?multiset(<int>)?, double(, std::(.+?::)?less, std::(.+?::)?allocator)? ?>");

    final List<XValue> mapElements = collectChildren(map);
    assertSize(1, mapElements);
    final XValue pair = mapElements.get(0);
    final String pairType = "std::(.+?::)?pair<const std::(.+?::)?multiset(<int>)?, double>";
    final String valueType = "std::(.+?::)?__value_type<std::(.+?::)?multiset(<int>)?, double>::value_type";
    // The map entry may be reported either as a std::pair with a const key or as a
    // __value_type<...>::value_type, so the two patterns are joined as alternatives.
    final String expectedMapEntryType = "(" + pairType + "|" + valueType + ")";
    assertVariableTypeMatches(pair, "[0]", expectedMapEntryType);

    final List<XValue> pairElements = collectChildren(pair);
    assertSize(2, pairElements);
    final XValue first = pairElements.get(0);
    final XValue second = pairElements.get(1);
    assertVariableTypeMatches(first, "first", "const std::(.+?::)?multiset<int(, std::(.+?::)?less, std::(.+?::)?allocator)? ?>");
    // The pair's second member is a plain double with value 1.2, and the last argument is false.
    assertVariable(second, "second", "double", "1.2", false);
  }

  @Test
  public void testSmartPointerTypes() throws Exception {
    // Three breakpoints mark the stages: an empty pointer, a pointer with a pointee, and then
    // later values. Each stage is reached in order by resumeToPosition.
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_SMART_PTR_0);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_SMART_PTR_1);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_SMART_PTR_2);
    waitForResolve();

    final BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("stl_smart_pointers");
    // The position is checked with -1 for the line, and the actual line is read right after it.
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_STL, -1);
    // If the first pause is already at or past the last smart-pointer breakpoint, the test returns
    // without any further checks.
    if (getSession().getCurrentPosition().getLine() >= myProjectMarkup.LINE_STL_SMART_PTR_2) {
      return;
    }

    // No pointee, expected value is null
    List<XValue> vars = collectVars(0);
    // For int_up the value itself is not checked (null). get() must show NULL, and because the
    // expected pointee is null, no dereferenced child is expected.
    doTestSmartPtr(vars, "int_up", "std::(.+?::)?unique_ptr<int(, std::(.+?::)?default_delete(<.*> ?)?)?>", null, "NULL", null);
    // The shared and weak pointers carry a value pattern only in the GDB slot of
    // selectDriverRegExp, built from selectGdbVersion("", 14, "{empty}"). The LLDB slot is null.
    doTestSmartPtr(vars, "int_sp", "std::(.+?::)?shared_ptr<int>", selectDriverRegExp(selectGdbVersion("", 14, "\\{empty\\}"), null), "NULL", null);
    doTestSmartPtr(vars, "int_sp2", "std::(.+?::)?shared_ptr<int>", selectDriverRegExp(selectGdbVersion("", 14, "\\{empty\\}"), null), "NULL", null);
    doTestSmartPtr(vars, "int_wp", "std::(.+?::)?weak_ptr<int>", selectDriverRegExp(selectGdbVersion("", 14, "\\{empty\\}"), null), "NULL", null);

    // resumeToPosition resumes, waits for the resume and the next pause, and asserts that the
    // pause is on the second smart-pointer line.
    resumeToPosition(state, myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_SMART_PTR_1);
    vars = collectVars(0);
    // Pointee exists
    doTestSmartPtr(vars, "int_up", "std::(.+?::)?unique_ptr<int(, std::(.+?::)?default_delete(<.*> ?)?)?>", null, "0x\\p{XDigit}+", "0");
    // get() now has to be a hex address. Its single child *get() must show 0 for both pointers,
    // and int_sp's GDB-side summary is one use and no weak references.
    doTestSmartPtr(vars, "int_sp", "std::(.+?::)?shared_ptr<int>", selectDriverRegExp(selectGdbVersion("", 14, "\\{use count 1, weak count 0\\}"), null), "0x\\p{XDigit}+", "0");

    resumeToPosition(state, myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_SMART_PTR_2);
    vars = collectVars(0);
    // At the third stop the pointees read 42 and 44, and int_sp's GDB-side summary has grown to
    // two uses and one weak reference.
    doTestSmartPtr(vars, "int_up", "std::(.+?::)?unique_ptr<int(, std::(.+?::)?default_delete(<.*> ?)?)?>", null, "0x\\p{XDigit}+", "42");
    doTestSmartPtr(vars, "int_sp", "std::(.+?::)?shared_ptr<int>", selectDriverRegExp(selectGdbVersion("", 14, "\\{use count 2, weak count 1\\}"), null), "0x\\p{XDigit}+", "44");
  }

  @Test
  public void testAtomicSharedPointers() throws Exception {
    // Skipped on LLDB, so the expected texts below apply only to other backends.
    assumeBackendKind().isNotLLDB();

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_ATOMIC_SHARED_PTR_0);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_ATOMIC_SHARED_PTR_1);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_ATOMIC_SHARED_PTR_2);
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_ATOMIC_SHARED_PTR_3);
    waitForResolve();

    final BlockingQueue<DebuggerState> state = startDebugSessionAndWaitForPause("stl_atomic_shared_ptr");
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_STL, -1);
    // As in the smart-pointer test, a first pause at or past the last breakpoint ends the test
    // early.
    if (getSession().getCurrentPosition().getLine() >= myProjectMarkup.LINE_STL_ATOMIC_SHARED_PTR_3) {
      return;
    }

    List<XValue> vars = collectVars(0);

    // asp1 and awp1 are expected to show the same text at every stop, filled only in the GDB slot.
    assertVariableValueMatches(vars, "asp1", null, selectDriverRegExp(selectGdbVersion("", 14, "\\{empty\\}"), null));
    assertVariableValueMatches(vars, "awp1", null, selectDriverRegExp(selectGdbVersion("", 14, "\\{empty\\}"), null));

    resumeToPosition(state, myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_ATOMIC_SHARED_PTR_1);
    vars = collectVars(0);
    // Across the stops the expected counts go from empty, to 2 uses and 1 weak, to 3 uses and 2
    // weak, and back to 2 uses and 1 weak at the last breakpoint.
    assertVariableValueMatches(vars, "asp1", null, selectDriverRegExp(selectGdbVersion("", 14, "\\{use count 2, weak count 1\\}"), null));
    assertVariableValueMatches(vars, "awp1", null, selectDriverRegExp(selectGdbVersion("", 14, "\\{use count 2, weak count 1\\}"), null));

    resumeToPosition(state, myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_ATOMIC_SHARED_PTR_2);
    vars = collectVars(0);
    assertVariableValueMatches(vars, "asp1", null, selectDriverRegExp(selectGdbVersion("", 14, "\\{use count 3, weak count 2\\}"), null));
    assertVariableValueMatches(vars, "awp1", null, selectDriverRegExp(selectGdbVersion("", 14, "\\{use count 3, weak count 2\\}"), null));

    resumeToPosition(state, myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_ATOMIC_SHARED_PTR_3);
    vars = collectVars(0);
    assertVariableValueMatches(vars, "asp1", null, selectDriverRegExp(selectGdbVersion("", 14, "\\{use count 2, weak count 1\\}"), null));
    assertVariableValueMatches(vars, "awp1", null, selectDriverRegExp(selectGdbVersion("", 14, "\\{use count 2, weak count 1\\}"), null));
  }

  /**
   * Checks one smart pointer from a variable list. Its type must match. Its summary value is
   * matched only when expectedPtrValue is non-null. It must have exactly one child. For GDB, that
   * child must be get() of type int *, and when expectedValue is non-null, get() must in turn have
   * one child *get() holding that value.
   */
  private void doTestSmartPtr(@NotNull List<XValue> vars,
                              @NotNull String varName,
                              @RegExp String expectedPtrType,
                              @RegExp String expectedPtrValue,
                              @RegExp String expectedPtr,
                              @Nullable @RegExp String expectedValue) {
    XValue ptr = findVar(vars, varName);
    // The type is matched with a null name.
    assertVariableTypeMatches(ptr, null, expectedPtrType, null, true);
    if (expectedPtrValue != null) {
      assertVariableValueMatches(ptr, varName, null, expectedPtrValue, null);
    }

    List<XValue> ptrElements = collectChildren(ptr);
    // The one-child rule applies to every backend, and only the deeper checks below are skipped
    // for LLDB.
    assertSize(1, ptrElements);
    if (myBackend == DebuggerDriverKind.LLDB) {
      // the pointer child is only inspected further for GDB
      return;
    }
    XValue element = ptrElements.get(0);
    // The last argument is true exactly when a pointee value is expected, which matches the
    // single-child expansion checked next.
    assertVariableValueMatches(element, "get()", "int *", expectedPtr, expectedValue != null);

    if (expectedValue != null) {
      List<XValue> elementChildren = collectChildren(element);
      assertSize(1, elementChildren);
      // The dereferenced child is named *get() with type int, and its value is matched as a
      // pattern, so a plain number like 42 matches literally.
      assertVariableValueMatches(elementChildren.get(0), "*get()", "int", expectedValue, false);
    }
  }

  @Test
  public void testChronoTypes() throws Exception {
    assumeBackendKind().isNotLLDB();

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_CHRONO);
    waitForResolve();

    startDebugSessionAndWaitForPause("stl_chrono");
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_CHRONO);

    List<XValue> vars = collectVars(0);

    // An empty variable list makes the test be skipped rather than failed, with the message saying
    // the chrono code was not compiled in.
    Assume.assumeFalse("std::chrono test was excluded from compilation", vars.isEmpty());

    // Each assertion fixes the variable's name, exact type and displayed text, so calendar types
    // have to print as words, days as numbers and years with a trailing y.
    assertVariable(vars, "nineteen", "std::chrono::day", "19");
    assertVariable(vars, "aug", "std::chrono::month", "August");
    assertVariable(vars, "y", "std::chrono::year", "2023y");

    assertVariable(vars, "fri", "std::chrono::weekday", "Friday");
    assertVariable(vars, "siren_test", "std::chrono::weekday_indexed", "Monday[1]");
    assertVariable(vars, "last_fri", "std::chrono::weekday_last", "Friday[last]");

    assertVariable(vars, "pakjesavond", "std::chrono::month_day", "December/5");
    assertVariable(vars, "bday_every_four_years", "std::chrono::month_day_last", "February/last");
    assertVariable(vars, "prinsjesdag", "std::chrono::month_weekday", "September/Tuesday[3]");
    assertVariable(vars, "sysadmin_day", "std::chrono::month_weekday_last", "July/Friday[last]");

    assertVariable(vars, "jb_bday", "std::chrono::year_month", "2000y/February");
    assertVariable(vars, "zero_patient", "std::chrono::year_month_day", "2019y/December/1");
    assertVariable(vars, "y2k_tomorrow", "std::chrono::year_month_day_last", "1999y/December/last");
    assertVariable(vars, "pasen", "std::chrono::year_month_weekday", "2023y/April/Sunday[2]");
    assertVariable(vars, "donderdag", "std::chrono::year_month_weekday_last", "2023y/June/Thursday[last]");

    assertVariable(vars, "sec", "std::chrono::seconds", "1s");
    assertVariable(vars, "usec", "std::chrono::microseconds", "3us");
    assertVariable(vars, "hhmmss", "std::chrono::hh_mm_ss<std::chrono::seconds>", "18:45:20");
    // A negative duration is shown with its sign, and the nanoseconds are padded to nine digits
    // after the dot.
    assertVariable(vars, "hhmmss_nano", "std::chrono::hh_mm_ss<std::chrono::nanoseconds>", "-14:13:12.000000011");
    // A duration with a non-standard period shows its count followed by the ratio in brackets,
    // here 300/7, and then the unit s.
    assertVariable(vars, "pie", "std::chrono::duration<float, std::ratio<300, 7>>", "3.14[300/7]s");
    // A sys_seconds time point shows its raw count, 900 s, and then the calendar time it denotes:
    // 900 s is 15 minutes past the epoch.
    assertVariable(vars, "quoter_past_epoch", "std::chrono::sys_seconds", "900s [1970-01-01 00:15:00]");
  }

  @Test
  public void testBoolVect() throws Exception {
    assumeBackendKind().isNotLLDB();

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_BOOL_VECT);
    waitForResolve();

    startDebugSessionAndWaitForPause("stl_bool_vect");
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_BOOL_VECT);

    List<XValue> vars = collectVars(0);

    // The vector of bools is matched only in the GDB-version slot: length 2 and any run of digits
    // as capacity. v0 and v1 must read true and false.
    assertVariableValueMatches(vars, "vect", null, selectGdbVersion(null, 14, "\\{length 2, capacity [0-9]+\\}"));

    assertVariable(vars, "v0", null, "true");
    assertVariable(vars, "v1", null, "false");
  }

  @Test
  public void testAny() throws Exception {
    assumeBackendKind().isNotLLDB();

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_ANY);
    waitForResolve();

    startDebugSessionAndWaitForPause("stl_any");

    List<XValue> vars = collectVars(0);

    // An empty variable list means the any fixture was compiled out, and the test is skipped.
    Assume.assumeFalse("std::any test was excluded from compilation", vars.isEmpty());

    // The empty any shows a no-contained-value text in the GDB-version slot of selectGdbVersion,
    // while the non-empty one must show an empty value.
    assertVariableValue(vars, "empty", selectGdbVersion("", 14, "{no contained value}"));

    assertVariableValue(vars, "non_empty", "");
  }

  @Test
  public void testOptional() throws Exception {
    assumeBackendKind().isNotLLDB();

    // The UI-value rendering flag is set only for this test, because it is registered with the
    // test root disposable.
    TestModeFlags.set(CidrRichValuePresentation.RENDER_UI_VALUE, true, getTestRootDisposable());

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_OPTIONAL);
    waitForResolve();

    startDebugSessionAndWaitForPause("stl_optional");

    List<XValue> vars = collectVars(0);

    // The empty-list guard has the same meaning in each of the C++17 and later tests below.
    Assume.assumeFalse("std::optional test was excluded from compilation", vars.isEmpty());

    assertVariableValue(vars, "empty", selectGdbVersion("", 14, "{no contained value}"));
    // The non-empty optional holds a string, so its value is expected with the quotes.
    assertVariableValue(vars, "non_empty", selectGdbVersion("", 14, "\"ok\""));
  }

  @Test
  public void testVariant() throws Exception {
    assumeBackendKind().isNotLLDB();

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_VARIANT);
    waitForResolve();

    startDebugSessionAndWaitForPause("stl_variant");

    List<XValue> vars = collectVars(0);

    Assume.assumeFalse("std::variant test was excluded from compilation", vars.isEmpty());

    // A variant is shown by its active index, so both a default-built variant and one holding its
    // first alternative read index 0.
    assertVariableValue(vars, "empty", selectGdbVersion("", 14, "{index 0}"));

    assertVariableValue(vars, "first", selectGdbVersion("", 14, "{index 0}"));
    assertVariableValue(vars, "second", selectGdbVersion("", 14, "{index 1}"));
  }

  @Test
  public void testStringView() throws Exception {
    assumeBackendKind().isNotLLDB();

    TestModeFlags.set(CidrRichValuePresentation.RENDER_UI_VALUE, true, getTestRootDisposable());

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_STRING_VIEW);
    waitForResolve();

    startDebugSessionAndWaitForPause("stl_string_view");

    List<XValue> vars = collectVars(0);

    Assume.assumeFalse("std::string_view test was excluded from compilation", vars.isEmpty());

    // The string views are compared as exact texts with quotes, and an empty view must still show
    // two quote marks.
    assertVariableValue(vars, "empty", "\"\"");
    assertVariableValue(vars, "non_empty", "\"ok\"");
  }

  @Test
  public void testSpan() throws Exception {
    assumeBackendKind().isNotLLDB();

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_SPAN);
    waitForResolve();

    startDebugSessionAndWaitForPause("stl_span");

    List<XValue> vars = collectVars(0);

    Assume.assumeFalse("std::span test was excluded from compilation", vars.isEmpty());

    // Span and initializer_list show only their length in the GDB-version slot, for example 20 for
    // the non-empty span.
    assertVariableValue(vars, "empty", selectGdbVersion("", 14, "{length 0}"));
    assertVariableValue(vars, "non_empty", selectGdbVersion("", 14, "{length 20}"));
  }

  @Test
  public void testInitializerList() throws Exception {
    assumeBackendKind().isNotLLDB();

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_INITIALIZER_LIST);
    waitForResolve();

    startDebugSessionAndWaitForPause("stl_initializer_list");

    List<XValue> vars = collectVars(0);

    Assume.assumeFalse("std::initializer_list test was excluded from compilation", vars.isEmpty());

    assertVariableValue(vars, "empty", selectGdbVersion("", 14, "{length 0}"));
    assertVariableValue(vars, "non_empty", selectGdbVersion("", 14, "{length 5}"));
  }

  @Test
  public void testAtomic() throws Exception {
    assumeBackendKind().isNotLLDB();

    TestModeFlags.set(CidrRichValuePresentation.RENDER_UI_VALUE, true, getTestRootDisposable());

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_ATOMIC);
    waitForResolve();

    startDebugSessionAndWaitForPause("stl_atomic");

    List<XValue> vars = collectVars(0);
    // With a null first argument to selectGdbVersion, each atomic value has its expected text only
    // in the version slot that the helper picks.
    assertVariableValue(vars, "atomic_int", selectGdbVersion(null, 14, "1"));
    assertVariableValue(vars, "atomic_bool", selectGdbVersion(null, 14, "true"));
    assertVariableValue(vars, "atomic_ptr", selectGdbVersion(null, 14, "\"ok\""));

    // atomic_float is looked up by name among the named values, and it is checked only when the
    // debuggee lists it, so its absence does not fail the test.
    XValue atomicFloat = ContainerUtil.find(vars, value -> value instanceof XNamedValue namedVar && "atomic_float".equals(namedVar.getName()));
    if (atomicFloat != null) {
      assertVariableValue(atomicFloat, null, selectGdbVersion(null, 14, "2.5"));
    }
  }

  @Test
  public void testFs() throws Exception {
    assumeBackendKind().isNotLLDB();

    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_FS);
    waitForResolve();

    startDebugSessionAndWaitForPause("stl_fs");
    assertCurrentPosition(getSession(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_FS);

    List<XValue> vars = collectVars(0);

    Assume.assumeFalse("std::filesystem test was excluded from compilation", vars.isEmpty());

    XValue p1 = findVar(vars, "p1");
    // The path value may carry an L prefix before the quotes, so the pattern fits both narrow and
    // wide string printing.
    assertVariableValueMatches(p1, "p1", selectGdbVersion("", 14, "L?\"/usr/bin/clang\""));

    List<XValue> p1Children = collectChildren(p1);
    // The path must expand into exactly four children: the root directory first, then the
    // components usr, bin and clang as [1] to [3].
    assertSize(4, p1Children);

    assertVariableValueMatches(p1Children.get(0), "[root-directory]", "L?\"/\"");
    assertVariableValueMatches(p1Children.get(1), "[1]", "L?\"usr\"");
    assertVariableValueMatches(p1Children.get(2), "[2]", "L?\"bin\"");
    assertVariableValueMatches(p1Children.get(3), "[3]", "L?\"clang\"");
  }

  @Test
  public void testDeque() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_DEQUE);

    startDebugSessionAndWaitForPause("stl_deque");

    List<XValue> vars = collectVars(0);
    // The value, reference and pointer tests all share checkDeque, and only the expected type text
    // differs, including the & or * suffix and const.
    checkDeque(findVar(vars, "d"), "std::deque<int>");
  }

  @Test
  public void testDequeRef() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_DEQUE);

    startDebugSessionAndWaitForPause("stl_deque");

    List<XValue> vars = collectVars(0);
    checkDeque(findVar(vars, "ref"), "std::deque<int> &");
    checkDeque(findVar(vars, "const_ref"), "const std::deque<int> &");
  }

  @Test
  public void testDequePtr() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_DEQUE);

    startDebugSessionAndWaitForPause("stl_deque");

    List<XValue> vars = collectVars(0);
    checkDeque(findVar(vars, "ptr"), "std::deque<int> *");
    checkDeque(findVar(vars, "const_ptr"), "const std::deque<int> *");
  }

  @Test
  public void testDequeEmpty() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_DEQUE_EMPTY);

    startDebugSessionAndWaitForPause("stl_deque");

    List<XValue> vars = collectVars(0);
    final XValue deque = findVar(vars, "d");
    // An empty deque must show the GDB-side "{0 elements}" or the LLDB-side "size=0", matched
    // literally, and must have no children.
    assertVariableValueMatches(deque, null, "std::deque<int>", quotedValue("{0 elements}", "size=0"), null);
    List<XValue> children = collectChildren(deque);
    assertEmpty(children);
  }

  @Test
  public void testUnorderedMap() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_UNORDERED_MAP);

    startDebugSessionAndWaitForPause("stl_unordered_map");

    List<XValue> vars = collectVars(0);
    checkMap(findVar(vars, "m"), "std::unordered_map<int, int>");
  }

  @Test
  public void testUnorderedMapRef() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_UNORDERED_MAP);

    startDebugSessionAndWaitForPause("stl_unordered_map");

    List<XValue> vars = collectVars(0);
    checkMap(findVar(vars, "ref"), "std::unordered_map<int, int> &");
    checkMap(findVar(vars, "const_ref"), "const std::unordered_map<int, int> &");
  }

  @Test
  public void testUnorderedMapPtr() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_UNORDERED_MAP);

    startDebugSessionAndWaitForPause("stl_unordered_map");

    List<XValue> vars = collectVars(0);
    checkMap(findVar(vars, "ptr"), "std::unordered_map<int, int> *");
    checkMap(findVar(vars, "const_ptr"), "const std::unordered_map<int, int> *");
  }

  @Test
  public void testUnorderedMapEmpty() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_UNORDERED_MAP_EMPTY);

    startDebugSessionAndWaitForPause("stl_unordered_map");

    List<XValue> vars = collectVars(0);
    final XValue map = findVar(vars, "m");
    // The empty unordered map and the empty map pass true as the last argument, where the empty
    // deque and set tests pass null.
    assertVariableValueMatches(map, null, "std::unordered_map<int, int>", quotedValue("{0 elements}", "size=0"), true);
    List<XValue> children = collectChildren(map);
    assertEmpty(children);
  }

  @Test
  public void testMap() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_MAP);

    startDebugSessionAndWaitForPause("stl_map");

    List<XValue> vars = collectVars(0);
    checkMap(findVar(vars, "m"), "std::map<int, int>");
  }

  @Test
  public void testMapRef() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_MAP);

    startDebugSessionAndWaitForPause("stl_map");

    List<XValue> vars = collectVars(0);
    checkMap(findVar(vars, "ref"), "std::map<int, int> &");
    checkMap(findVar(vars, "const_ref"), "const std::map<int, int> &");
  }

  @Test
  public void testMapPtr() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_MAP);

    startDebugSessionAndWaitForPause("stl_map");

    List<XValue> vars = collectVars(0);
    checkMap(findVar(vars, "ptr"), "std::map<int, int> *");
    checkMap(findVar(vars, "const_ptr"), "const std::map<int, int> *");
  }

  @Test
  public void testMapEmpty() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_MAP_EMPTY);

    startDebugSessionAndWaitForPause("stl_map");

    List<XValue> vars = collectVars(0);
    final XValue map = findVar(vars, "m");
    assertVariableValueMatches(map, null, "std::map<int, int>", quotedValue("{0 elements}", "size=0"), true);
    List<XValue> children = collectChildren(map);
    assertEmpty(children);
  }

  @Test
  public void testUnorderedSet() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_UNORDERED_SET);

    startDebugSessionAndWaitForPause("stl_unordered_set");

    List<XValue> vars = collectVars(0);
    checkSet(findVar(vars, "s"), "std::unordered_set<int>");
  }

  @Test
  public void testUnorderedSetRef() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_UNORDERED_SET);

    startDebugSessionAndWaitForPause("stl_unordered_set");

    List<XValue> vars = collectVars(0);
    checkSet(findVar(vars, "ref"), "std::unordered_set<int> &");
    checkSet(findVar(vars, "const_ref"), "const std::unordered_set<int> &");
  }

  @Test
  public void testUnorderedSetPtr() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_UNORDERED_SET);

    startDebugSessionAndWaitForPause("stl_unordered_set");

    List<XValue> vars = collectVars(0);
    checkSet(findVar(vars, "ptr"), "std::unordered_set<int> *");
    checkSet(findVar(vars, "const_ptr"), "const std::unordered_set<int> *");
  }

  @Test
  public void testUnorderedSetEmpty() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_UNORDERED_SET_EMPTY);

    startDebugSessionAndWaitForPause("stl_unordered_set");

    List<XValue> vars = collectVars(0);
    final XValue set = findVar(vars, "s");
    assertVariableValueMatches(set, null, "std::unordered_set<int>", quotedValue("{0 elements}", "size=0"), null);
    List<XValue> children = collectChildren(set);
    assertEmpty(children);
  }

  @Test
  public void testSet() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_SET);

    startDebugSessionAndWaitForPause("stl_set");

    List<XValue> vars = collectVars(0);
    checkSet(findVar(vars, "s"), "std::set<int>");
  }

  @Test
  public void testSetRef() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_SET);

    startDebugSessionAndWaitForPause("stl_set");

    List<XValue> vars = collectVars(0);
    checkSet(findVar(vars, "ref"), "std::set<int> &");
    checkSet(findVar(vars, "const_ref"), "const std::set<int> &");
  }

  @Test
  public void testSetPtr() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_SET);

    startDebugSessionAndWaitForPause("stl_set");

    List<XValue> vars = collectVars(0);
    checkSet(findVar(vars, "ptr"), "std::set<int> *");
    checkSet(findVar(vars, "const_ptr"), "const std::set<int> *");
  }

  @Test
  public void testSetEmpty() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_SET_EMPTY);

    startDebugSessionAndWaitForPause("stl_set");

    List<XValue> vars = collectVars(0);
    final XValue set = findVar(vars, "s");
    assertVariableValueMatches(set, null, "std::set<int>", quotedValue("{0 elements}", "size=0"), null);
    List<XValue> children = collectChildren(set);
    assertEmpty(children);
  }

  @Test
  public void testMultimap() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_MULTIMAP);

    startDebugSessionAndWaitForPause("stl_multimap");

    List<XValue> vars = collectVars(0);
    checkMultimap(findVar(vars, "m"), "std::multimap<int, int>");
  }

  @Test
  public void testMultimapRef() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_MULTIMAP);

    startDebugSessionAndWaitForPause("stl_multimap");

    List<XValue> vars = collectVars(0);
    checkMultimap(findVar(vars, "ref"), "std::multimap<int, int> &");
    checkMultimap(findVar(vars, "const_ref"), "const std::multimap<int, int> &");
  }

  @Test
  public void testMultimapPtr() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_MULTIMAP);

    startDebugSessionAndWaitForPause("stl_multimap");

    List<XValue> vars = collectVars(0);
    checkMultimap(findVar(vars, "ptr"), "std::multimap<int, int> *");
    checkMultimap(findVar(vars, "const_ptr"), "const std::multimap<int, int> *");
  }

  @Test
  public void testMultimapEmpty() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_MULTIMAP_EMPTY);

    startDebugSessionAndWaitForPause("stl_multimap");

    List<XValue> vars = collectVars(0);
    final XValue map = findVar(vars, "m");
    assertVariableValueMatches(map, null, "std::multimap<int, int>", quotedValue("{0 elements}", "size=0"), null);
    List<XValue> children = collectChildren(map);
    assertEmpty(children);
  }

  @Test
  public void testMultiset() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_MULTISET);

    startDebugSessionAndWaitForPause("stl_multiset");

    List<XValue> vars = collectVars(0);
    checkMultiSet(findVar(vars, "s"), "std::multiset<int>");
  }

  @Test
  public void testMultisetRef() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_MULTISET);

    startDebugSessionAndWaitForPause("stl_multiset");

    List<XValue> vars = collectVars(0);
    checkMultiSet(findVar(vars, "ref"), "std::multiset<int> &");
    checkMultiSet(findVar(vars, "const_ref"), "const std::multiset<int> &");
  }

  @Test
  public void testMultisetPtr() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_MULTISET);

    startDebugSessionAndWaitForPause("stl_multiset");

    List<XValue> vars = collectVars(0);
    checkMultiSet(findVar(vars, "ptr"), "std::multiset<int> *");
    checkMultiSet(findVar(vars, "const_ptr"), "const std::multiset<int> *");
  }

  @Test
  public void testMultisetEmpty() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_MULTISET_EMPTY);

    startDebugSessionAndWaitForPause("stl_multiset");

    List<XValue> vars = collectVars(0);
    final XValue set = findVar(vars, "s");
    assertVariableValueMatches(set, null, "std::multiset<int>", quotedValue("{0 elements}", "size=0"), null);
    List<XValue> children = collectChildren(set);
    assertEmpty(children);
  }

  @Test
  public void testVector() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_VECTOR);

    startDebugSessionAndWaitForPause("stl_vector");

    final List<XValue> vars = collectVars(0);
    checkVector(findVar(vars, "v"), "std::vector<int>");
  }

  @Test
  public void testVectorRef() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_VECTOR);

    startDebugSessionAndWaitForPause("stl_vector");

    final List<XValue> vars = collectVars(0);
    checkVector(findVar(vars, "ref"), "std::vector<int> &");
    checkVector(findVar(vars, "const_ref"), "const std::vector<int> &");
  }

  @Test
  public void testVectorPtr() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_VECTOR);

    startDebugSessionAndWaitForPause("stl_vector");

    final List<XValue> vars = collectVars(0);
    checkVector(findVar(vars, "ptr"), "std::vector<int> *");
    checkVector(findVar(vars, "const_ptr"), "const std::vector<int> *");
  }

  @Test
  public void testVectorEmpty() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_VECTOR_EMPTY);

    startDebugSessionAndWaitForPause("stl_vector");

    final List<XValue> vars = collectVars(0);
    final XValue vector = findVar(vars, "v");
    assertVariableValueMatches(vector, null, "std::vector<int>", quotedValue("{length 0, capacity 0}", "size=0"), null);
    List<XValue> children = collectChildren(vector);
    assertEmpty(children);
  }

  @Test
  public void testList() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_LIST);

    startDebugSessionAndWaitForPause("stl_list");

    final List<XValue> vars = collectVars(0);
    checkList(findVar(vars, "l"), "std::list<int>");
  }

  @Test
  public void testListRef() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_LIST);

    startDebugSessionAndWaitForPause("stl_list");

    final List<XValue> vars = collectVars(0);
    checkList(findVar(vars, "ref"), "std::list<int> &");
    checkList(findVar(vars, "const_ref"), "const std::list<int> &");
  }

  @Test
  public void testListPtr() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_LIST);

    startDebugSessionAndWaitForPause("stl_list");

    final List<XValue> vars = collectVars(0);
    checkList(findVar(vars, "ptr"), "std::list<int> *");
    checkList(findVar(vars, "const_ptr"), "const std::list<int> *");
  }

  @Test
  public void testListEmpty() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_LIST_EMPTY);

    startDebugSessionAndWaitForPause("stl_list");

    final List<XValue> vars = collectVars(0);
    // The expected value is chosen per case. LLDB expects "size=0". The libstdc++ target asks the
    // debuggee whether the list size can be shown and uses the GDB-version text only when that
    // answer presents as "true". In any other case the expected value stays null.
    String expectedListValue = null;
    if (myBackend == DebuggerDriverKind.LLDB) {
      expectedListValue = "size=0";
    }
    else if ("Target_Libstdcxx".equals(myTargetName)) {
      // the debuggee reports whether the list size can be shown
      final var canShowStdListSize = myDebuggingFixture.evaluate("canShowLibStdCppListSize");
      // The evaluate result's first element is presented and compared with "true", so any other
      // answer leaves the expectation null.
      if ("true".equals(computePresentation(canShowStdListSize.getFirst()).myValue)) {
        expectedListValue = selectGdbVersion(null, 14, "{empty}");
      }
    }
    final XValue list = findVar(vars, "l");
    // Pattern.quote makes the braces literal. Unlike checkList, no optional address prefix is
    // allowed for the empty list.
    assertVariableValueMatches(list, null, "std::list<int>", expectedListValue != null ? Pattern.quote(expectedListValue) : null, null);
    List<XValue> children = collectChildren(list);
    assertEmpty(children);
  }

  @Test
  public void testForwardList() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_FORWARD_LIST);

    startDebugSessionAndWaitForPause("stl_forward_list");

    final List<XValue> vars = collectVars(0);
    checkForwardList(findVar(vars, "l"), "std::forward_list<int>");
  }

  @Test
  public void testForwardListRef() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_FORWARD_LIST);

    startDebugSessionAndWaitForPause("stl_forward_list");

    final List<XValue> vars = collectVars(0);
    checkForwardList(findVar(vars, "ref"), "std::forward_list<int> &");
    checkForwardList(findVar(vars, "const_ref"), "const std::forward_list<int> &");
  }

  @Test
  public void testForwardListPtr() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_FORWARD_LIST);

    startDebugSessionAndWaitForPause("stl_forward_list");

    final List<XValue> vars = collectVars(0);
    checkForwardList(findVar(vars, "ptr"), "std::forward_list<int> *");
    checkForwardList(findVar(vars, "const_ptr"), "const std::forward_list<int> *");
  }

  @Test
  public void testForwardListEmpty() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_FORWARD_LIST_EMPTY);

    startDebugSessionAndWaitForPause("stl_forward_list");

    final List<XValue> vars = collectVars(0);
    final XValue list = findVar(vars, "l");
    // A forward list has no GDB-side text here (null), so only the LLDB-side "size=0" can be
    // expected.
    assertVariableValueMatches(list, null, "std::forward_list<int>", quotedValue(null, "size=0"), true);
    List<XValue> children = collectChildren(list);
    assertEmpty(children);
  }

  @Test
  public void testStack() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_STACK);

    startDebugSessionAndWaitForPause("stl_stack");

    final List<XValue> vars = collectVars(0);
    checkStack(findVar(vars, "s"), "std::stack<int>");
  }

  @Test
  public void testStackRef() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_STACK);

    startDebugSessionAndWaitForPause("stl_stack");

    final List<XValue> vars = collectVars(0);
    checkStack(findVar(vars, "ref"), "std::stack<int> &");
    checkStack(findVar(vars, "const_ref"), "const std::stack<int> &");
  }

  @Test
  public void testStackPtr() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_STACK);

    startDebugSessionAndWaitForPause("stl_stack");

    final List<XValue> vars = collectVars(0);
    checkStack(findVar(vars, "ptr"), "std::stack<int> *");
    checkStack(findVar(vars, "const_ptr"), "const std::stack<int> *");
  }

  @Test
  public void testStackEmpty() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_STACK_EMPTY);

    startDebugSessionAndWaitForPause("stl_stack");

    final List<XValue> vars = collectVars(0);
    final XValue stack = findVar(vars, "s");
    // On LLDB the checks move to the stack's child c, and on other backends the stack variable
    // itself is checked.
    XValue varToCheck = stack;
    if (myBackend == DebuggerDriverKind.LLDB) {
      // LLDB shows the underlying container as child "c"
      var props = collectChildren(stack);
      // findVar picks the child named c out of the stack's children.
      varToCheck = findVar(props, "c");
    }

    // The type is not checked (null) because the target may be either the stack or its inner
    // container. Only the empty-size text and the lack of children are checked.
    assertVariableValueMatches(varToCheck, null, null, quotedValue("{0 elements}", "size=0"), null);
    List<XValue> children = collectChildren(varToCheck);
    assertEmpty(children);
  }

  @Test
  public void testQueue() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_QUEUE);

    startDebugSessionAndWaitForPause("stl_queue");

    final List<XValue> vars = collectVars(0);
    checkQueue(findVar(vars, "q"), "std::queue<int>");
  }

  @Test
  public void testQueueRef() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_QUEUE);

    startDebugSessionAndWaitForPause("stl_queue");

    final List<XValue> vars = collectVars(0);
    checkQueue(findVar(vars, "ref"), "std::queue<int> &");
    checkQueue(findVar(vars, "const_ref"), "const std::queue<int> &");
  }

  @Test
  public void testQueuePtr() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_QUEUE);

    startDebugSessionAndWaitForPause("stl_queue");

    final List<XValue> vars = collectVars(0);
    checkQueue(findVar(vars, "ptr"), "std::queue<int> *");
    checkQueue(findVar(vars, "const_ptr"), "const std::queue<int> *");
  }

  @Test
  public void testQueueEmpty() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_QUEUE_EMPTY);

    startDebugSessionAndWaitForPause("stl_queue");

    final List<XValue> vars = collectVars(0);
    final XValue q = findVar(vars, "q");
    assertVariableValueMatches(q, null, "std::queue<int>", quotedValue("{0 elements}", "size=0"), null);
    List<XValue> children = collectChildren(q);
    assertEmpty(children);
  }

  @Test
  public void testPair() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_PAIR);

    startDebugSessionAndWaitForPause("stl_pair");

    final List<XValue> vars = collectVars(0);
    checkPair(findVar(vars, "p"), "std::pair<int, int>");
  }

  @Test
  public void testPairRef() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_PAIR);

    startDebugSessionAndWaitForPause("stl_pair");

    final List<XValue> vars = collectVars(0);
    checkPair(findVar(vars, "ref"), "std::pair<int, int> &");
    checkPair(findVar(vars, "const_ref"), "const std::pair<int, int> &");
  }

  @Test
  public void testPairPtr() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_PAIR);

    startDebugSessionAndWaitForPause("stl_pair");

    final List<XValue> vars = collectVars(0);
    checkPair(findVar(vars, "ptr"), "std::pair<int, int> *");
    checkPair(findVar(vars, "const_ptr"), "const std::pair<int, int> *");
  }

  @Test
  public void testTuple() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_TUPLE);

    startDebugSessionAndWaitForPause("stl_tuple");

    final List<XValue> vars = collectVars(0);
    checkTuple(findVar(vars, "t"), "std::tuple<int, char, int>");
  }

  @Test
  public void testTupleRef() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_TUPLE);

    startDebugSessionAndWaitForPause("stl_tuple");

    final List<XValue> vars = collectVars(0);
    checkTuple(findVar(vars, "ref"), "std::tuple<int, char, int> &");
    checkTuple(findVar(vars, "const_ref"), "const std::tuple<int, char, int> &");
  }

  @Test
  public void testTuplePtr() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_TUPLE);

    startDebugSessionAndWaitForPause("stl_tuple");

    final List<XValue> vars = collectVars(0);
    checkTuple(findVar(vars, "ptr"), "std::tuple<int, char, int> *");
    checkTuple(findVar(vars, "const_ptr"), "const std::tuple<int, char, int> *");
  }

  @Test
  public void testTupleEmpty() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_TUPLE);

    startDebugSessionAndWaitForPause("stl_tuple");

    final List<XValue> vars = collectVars(0);
    final XValue tuple = findVar(vars, "empty");
    // The empty tuple has no GDB-side text, so only the LLDB-side "size=0" can be expected, and it
    // must have no children.
    assertVariableValueMatches(tuple, null, "std::tuple<>", quotedValue(null, "size=0"), true);
    List<XValue> children = collectChildren(tuple);
    assertEmpty(children);
  }

  @Test
  public void testString() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_STRING);

    startDebugSessionAndWaitForPause("stl_string");

    final List<XValue> vars = collectVars(0);
    checkString(findVar(vars, "s"), "std::string", "ok");
  }

  @Test
  public void testStringRef() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_STRING);

    startDebugSessionAndWaitForPause("stl_string");

    final List<XValue> vars = collectVars(0);
    checkString(findVar(vars, "ref"), "std::string &", "ok");
    checkString(findVar(vars, "const_ref"), "const std::string &", "ok");
  }

  @Test
  public void testStringPtr() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_STRING);

    startDebugSessionAndWaitForPause("stl_string");

    final List<XValue> vars = collectVars(0);
    checkString(findVar(vars, "ptr"), "std::string *", "ok");
    checkString(findVar(vars, "const_ptr"), "const std::string *", "ok");
  }

  @Test
  public void testStringEmpty() throws Exception {
    toggleBreakpoint(getProject(), myProjectMarkup.FILE_STL, myProjectMarkup.LINE_STL_STRING);

    startDebugSessionAndWaitForPause("stl_string");

    final List<XValue> vars = collectVars(0);
    final XValue string = findVar(vars, "empty");
    // An empty std::string goes through checkString with "" in both slots, so the pattern reduces
    // to the optional prefix plus an empty quoted string.
    checkString(string, "std::string", "");
  }

  /**
   * Checks a two-element deque: the summary, optionally preceded by an address, must say 2
   * elements, and the children [0] and [1] must hold 1 and 2 in that order.
   */
  private void checkDeque(@NotNull XValue deque,
                          @NotNull String expectedType) {
    assertVariableValueMatches(deque, null, expectedType, quotedValueWithOptionalAddress("{2 elements}", "size=2"), true);
    List<XValue> children = collectChildren(deque);
    assertSize(2, children);
    assertVariableValue(children.get(0), "[0]", "1");
    assertVariableValue(children.get(1), "[1]", "2");
  }

  /**
   * Checks a two-entry map by pairing each entry's two children as key and value.
   * assertContainsElements ignores order, so a hash-ordered unordered_map passes the same check as
   * an ordered map, as long as (1,2) and (3,4) are present.
   */
  private void checkMap(@NotNull XValue map,
                        @NotNull String expectedType) {
    assertVariableValueMatches(map, null, expectedType, quotedValueWithOptionalAddress("{2 elements}", "size=2"), true);

    List<Pair<XValue, XValue>> entries = getMapEntries(map);
    assertSize(2, entries);

    // computeValue turns each child into its displayed text, so the entries are compared as string
    // pairs.
    List<Pair<String, String>> entryValues = ContainerUtil.map(entries, entry -> Pair.create(computeValue(entry.first), computeValue(entry.second)));
    assertContainsElements(entryValues, Pair.create("1", "2"), Pair.create("3", "4"));
  }

  /**
   * The set must have exactly two children whose texts include 1 and 2, in any order.
   */
  private void checkSet(@NotNull XValue set,
                        @NotNull String expectedType) {
    assertVariableValueMatches(set, null, expectedType, quotedValueWithOptionalAddress("{2 elements}", "size=2"), true);
    List<XValue> children = collectChildren(set);
    assertSize(2, children);

    List<String> childrenValues = ContainerUtil.map(children, child -> computeValue(child));
    assertContainsElements(childrenValues, "1", "2");
  }

  /**
   * The multiset has three elements. Besides containing 1 and 2, the value 1 must appear exactly
   * twice, so the contents must be 1, 1, 2.
   */
  private void checkMultiSet(@NotNull XValue set,
                             @NotNull String expectedType) {
    assertVariableValueMatches(set, null, expectedType, quotedValueWithOptionalAddress("{3 elements}", "size=3"), true);
    List<XValue> children = collectChildren(set);
    assertSize(3, children);

    List<String> childrenValues = ContainerUtil.map(children, child -> computeValue(child));
    assertContainsElements(childrenValues, "1", "2");
    // The filter counts children whose text is exactly "1", so a duplicate lost or added by the
    // printer fails here.
    assertEquals(2, ContainerUtil.filter(childrenValues, value -> value.equals("1")).size());
  }

  /**
   * The three multimap entries must include (1,1), (2,1) and (2,2). This shows that key 2 is
   * listed twice with different values.
   */
  private void checkMultimap(@NotNull XValue multimap,
                             @NotNull String expectedType) {
    assertVariableValueMatches(multimap, null, expectedType, quotedValueWithOptionalAddress("{3 elements}", "size=3"), true);

    List<Pair<XValue, XValue>> entries = getMapEntries(multimap);
    assertSize(3, entries);

    List<Pair<String, String>> entryValues = ContainerUtil.map(entries, entry -> Pair.create(computeValue(entry.first), computeValue(entry.second)));
    assertContainsElements(entryValues, Pair.create("1", "1"), Pair.create("2", "1"), Pair.create("2", "2"));
  }

  /**
   * Turns each child of a map-like value into a key and value pair of XValues. Every entry must
   * have exactly two children, taken as key first and value second; an entry with any other count
   * fails inside this loop. An empty map yields an empty list.
   */
  @NotNull
  private static List<Pair<XValue, XValue>> getMapEntries(@NotNull XValue map) {
    List<Pair<XValue, XValue>> result = new ArrayList<>();
    List<XValue> entries = collectChildren(map);
    for (XValue entry : entries) {
      List<XValue> entryChildren = collectChildren(entry);
      assertSize(2, entryChildren);
      result.add(Pair.create(entryChildren.get(0), entryChildren.get(1)));
    }
    return result;
  }

  /**
   * The vector summary must report length 2 and capacity 2 on the GDB side, or size=2 on the LLDB
   * side, and the children must be 1 then 2.
   */
  private void checkVector(@NotNull XValue vector,
                           @NotNull String expectedType) {
    assertVariableValueMatches(vector, null, expectedType, quotedValueWithOptionalAddress("{length 2, capacity 2}", "size=2"), true);
    final List<XValue> children = collectChildren(vector);
    assertSize(2, children);
    assertVariableValue(children.get(0), "[0]", "1");
    assertVariableValue(children.get(1), "[1]", "2");
  }

  /**
   * Checks a two-element list. The expected summary is chosen the same way as in testListEmpty:
   * LLDB "size=2", or, on the libstdc++ target, the GDB-version "{2 elements}" only when the
   * debuggee reports that the size can be shown.
   */
  private void checkList(@NotNull XValue list,
                         @NotNull String expectedType) {
    String expectedListValue = null;
    if (myBackend == DebuggerDriverKind.LLDB) {
      expectedListValue = "size=2";
    }
    else if ("Target_Libstdcxx".equals(myTargetName)) {
      // the debuggee reports whether the list size can be shown
      final var canShowStdListSize = myDebuggingFixture.evaluate("canShowLibStdCppListSize");
      // When the answer is not "true", the expected value stays null and only the type and
      // children are checked.
      if ("true".equals(computePresentation(canShowStdListSize.getFirst()).myValue)) {
        expectedListValue = selectGdbVersion(null, 14, "{2 elements}");
      }
    }
    // The "(.* )?" prefix is built inline here, in the same way as in
    // quotedValueWithOptionalAddress, because this value is chosen differently from quotedValue.
    assertVariableValueMatches(list, null, expectedType, expectedListValue != null ? "(.* )?" + Pattern.quote(expectedListValue) : null, true);
    final List<XValue> children = collectChildren(list);
    assertSize(2, children);
    assertVariableValue(children.get(0), "[0]", "1");
    assertVariableValue(children.get(1), "[1]", "2");
  }

  /**
   * A forward list has no GDB-side summary. Its children are expected in the order 2 then 1, which
   * is the reverse of the other sequence fixtures.
   */
  private void checkForwardList(@NotNull XValue list,
                                @NotNull String expectedType) {
    assertVariableValueMatches(list, null, expectedType, quotedValueWithOptionalAddress(null, "size=2"), true);
    final List<XValue> children = collectChildren(list);
    assertSize(2, children);
    assertVariableValue(children.get(0), "[0]", "2");
    assertVariableValue(children.get(1), "[1]", "1");
  }

  /**
   * The stack's own value is not checked (null), only its type. The size summary and the children
   * 1 and 2 are then checked on the stack, or on LLDB on its child c.
   */
  private void checkStack(@NotNull XValue stack,
                          @NotNull String expectedType) {
    assertVariableValueMatches(stack, null, expectedType, null, true);
    XValue varToCheck = stack;
    if (myBackend == DebuggerDriverKind.LLDB) {
      // LLDB shows the underlying container as child "c"
      var props = collectChildren(stack);
      varToCheck = findVar(props, "c");
    }

    assertVariableValueMatches(varToCheck, null, null, quotedValueWithOptionalAddress("{2 elements}", "size=2"), true);
    final List<XValue> children = collectChildren(varToCheck);
    assertSize(2, children);
    assertVariableValue(children.get(0), "[0]", "1");
    assertVariableValue(children.get(1), "[1]", "2");
  }

  /**
   * The queue shows the same two elements, 1 then 2, as the deque and vector checks.
   */
  private void checkQueue(@NotNull XValue queue,
                          @NotNull String expectedType) {
    assertVariableValueMatches(queue, null, expectedType, quotedValueWithOptionalAddress("{2 elements}", "size=2"), true);
    final List<XValue> children = collectChildren(queue);
    assertSize(2, children);
    assertVariableValue(children.get(0), "[0]", "1");
    assertVariableValue(children.get(1), "[1]", "2");
  }

  /**
   * Static because it uses no backend state. Only the type is matched at the top, and the members
   * must be named first and second with values 1 and 2.
   */
  private static void checkPair(@NotNull XValue pair,
                                @NotNull String expectedType) {
    assertVariableValueMatches(pair, null, expectedType, null, true);
    final List<XValue> children = collectChildren(pair);
    assertSize(2, children);
    assertVariableValue(children.get(0), "first", "1");
    assertVariableValue(children.get(1), "second", "2");
  }

  /**
   * The middle element is a char, so it is expected as its code followed by the character: 97 is
   * the code of 'a'.
   */
  private void checkTuple(@NotNull XValue tuple,
                          @NotNull String expectedType) {
    assertVariableValueMatches(tuple, null, expectedType, quotedValueWithOptionalAddress(null, "size=3"), true);
    final List<XValue> children = collectChildren(tuple);
    assertSize(3, children);
    assertVariableValue(children.get(0), "[0]", "1");
    assertVariableValue(children.get(1), "[1]", "97 'a'");
    assertVariableValue(children.get(2), "[2]", "2");
  }

  /**
   * The same text goes in both the GDB and LLDB slots, so the string must read the same on either
   * backend. For "ok" the pattern is "(.* )?" followed by Pattern.quote("ok"), which is \Qok\E.
   */
  private void checkString(@NotNull XValue string,
                           @NotNull String expectedType,
                           @NotNull String expectedValue) {
    assertVariableValueMatches(string, null, expectedType, quotedValueWithOptionalAddress(expectedValue, expectedValue), null);
  }

  @NotNull
  @RegExp
  private static String mapKeyValue(@RegExp String keyType, @RegExp  String valueType) {
    // The key and value types are inserted as regex fragments, not quoted. With ("int", "int") the
    // pattern accepts names like std::pair<const int, int>, std::__hash_value_type<int, int> with
    // an optional ::value_type suffix, or any std::__hash_node<...> with an optional
    // ::__node_value_type.
    return "std::(.+?::)?((pair|__(hash_)?value_type)<(const )?" + keyType + ", " + valueType + ">(::value_type)?|__hash_node<.+?>(::__node_value_type)?)";
  }

  /**
   * Resumes the session and waits for a resume and then a pause from the state queue, in that
   * order, so a pause from before the resume is not taken. It then asserts that the new pause is
   * at the given file and line.
   */
  private void resumeToPosition(@NotNull BlockingQueue<DebuggerState> state,
                                @NotNull VirtualFile file,
                                int line) throws InterruptedException, IOException {
    getSession().resume();
    waitForEvent(state, DebuggerState.RESUMED);
    waitForEvent(state, PAUSED);
    assertCurrentPosition(getSession(), file, line);
  }

  @Nullable
  @RegExp
  private String quotedValue(@Nullable String gdb14Value, @Nullable String lldbValue) {
    // The GDB text goes through selectGdbVersion with 14 and is then offered to selectDriver
    // together with the LLDB text. A null choice stays null, and any other choice is quoted so
    // braces and dots match literally. For example, ("{0 elements}", "size=0") yields one of those
    // two strings wrapped in \Q...\E.
    String value = selectDriver(selectGdbVersion(null, 14, gdb14Value), lldbValue);
    return value != null ? Pattern.quote(value) : null;
  }

  @Nullable
  @RegExp
  private String quotedValueWithOptionalAddress(@Nullable String gdb14Value, @Nullable String lldbValue) {
    // the value may be preceded by an address
    String value = quotedValue(gdb14Value, lldbValue);
    // The optional group "(.* )?" accepts the bare value or the value after any text ending in a
    // space, and a null value stays null so the caller skips that check.
    return value != null ? "(.* )?" + value : null;
  }
}
