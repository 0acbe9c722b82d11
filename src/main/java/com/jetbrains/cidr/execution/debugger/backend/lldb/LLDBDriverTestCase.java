/*
 * An abstract JUnit base that adapts the generic debugger-driver tests to the LLDB backend and
 * adds tests that only LLDB can run. It overrides the expectation hooks (quoted argv name,
 * C-string formatting, string and char value checks, system exception events, a broken driver
 * command line). Each test starts the driver through inherited helpers such as startDriver or
 * startDriverAndLaunch, waits on the returned event queue for BREAKPOINT, WATCHPOINT, EXCEPTION or
 * FINISHED, and then queries or resumes myDriver. Output checks read lines in order from the queue
 * that spyOnOutputLines returns. Several methods cast myDriver to LLDBDriver and myProjectMarkup
 * to CidrDebugProjectMarkup, so concrete subclasses must supply those types.
 */
package com.jetbrains.cidr.execution.debugger.backend.lldb;

import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.testFramework.UsefulTestCase;
import com.intellij.util.PlatformUtils;
import com.intellij.util.ThrowableConsumer;
import com.jetbrains.cidr.CidrDebugProjectMarkup;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerDriverTestCase;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture;
import com.jetbrains.cidr.execution.debugger.DebuggerDriverKind;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.backend.LLValueData;
import com.jetbrains.cidr.execution.debugger.backend.LLWatchpoint;
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.ValueRendererUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.assertj.core.api.Assertions;
import org.jetbrains.annotations.NotNull;
import org.junit.Assume;
import org.junit.Test;

/**
 * The three type parameters chain the project, execution and debugging fixtures so that each
 * fixture is typed against the one it wraps, and they are passed straight to the base test case.
 */
public abstract class LLDBDriverTestCase<
    PROJECT_FIXTURE extends CidrProjectFixture<?>,
    EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
    DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>>
  extends CidrDebuggerDriverTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE> {

  public LLDBDriverTestCase(DebuggerDriverKind backend, String targetName, String fixtureProjectFileRelativePath) {
    super(backend, targetName, fixtureProjectFileRelativePath);
  }

  @Override
  protected String getExpectedArgvAppName() throws Exception {
    // Turns the executable path into forward-slash form and wraps it in literal double quotes, so
    // C:\out\app.exe is expected as "C:/out/app.exe", quotes included.
    return "\"" + FileUtil.toSystemIndependentName(getTestExecutablePath()) + "\"";
  }

  @NotNull
  @Override
  protected String getFormattedCStrValuePresentation(@NotNull String value) {
    // When the flag is set, escapes in the expected literal are resolved through
    // DebuggerDriver.unescapeString before comparison; otherwise the expected text must match the
    // escaped form exactly.
    return isFormattedCStrValuePresentationUnescaped() ? DebuggerDriver.unescapeString(value) : value;
  }

  /**
   * Returns true only for the MSVC runtime; subclasses can override it to change how C strings are
   * expected to appear.
   */
  protected boolean isFormattedCStrValuePresentationUnescaped() {
    if (isMSVCRuntime()) {
      return true;
    }
    return false;
  }

  @Override
  protected void assertEqualsStringValue(String expected, LLValueData valueData) {
    final String value = valueData.getValue();
    // The raw value must look like a lowercase pointer such as 0x7ffe10a0; the string contents are
    // checked separately through the description.
    assertTrue(value, value.matches("0x[0-9a-z]+"));

    String description;
    // A rich description is reduced to its string content and then re-quoted and escaped, so a
    // newline inside it becomes \n and matches a quoted escaped literal. If extraction returns
    // null, description stays null and the check fails unless expected is null too.
    if (valueData.isRichDescription()) {
      String extracted = ValueRendererUtils.extractRichValueStringContent(valueData.getDescription());
      description = extracted != null ? "\"" + StringUtil.escapeStringCharacters(extracted) + "\"" : null;
    }
    else {
      description = valueData.getPresentableValue();
    }

    assertEquals(expected, description);
  }

  @Override
  protected void assertEqualsCharValue(String expected, LLValueData valueData) {
    // The expected text must split on single spaces into exactly two parts, and only the second is
    // compared with the raw value: for "x y" the value must equal "y".
    final String[] parts = expected.split(" ");
    UsefulTestCase.assertSize(2, parts);
    assertEquals(parts[1], valueData.getValue());
  }

  @Override
  protected void breakDriverCommandLine() {
    // The replacement configurator removes every parameter from the driver command line and
    // returns the same object, so the driver is launched with no arguments.
    myDriverCommandLineConfigurator = cl -> {
      cl.getParametersList().clearAll();
      return cl;
    };
  }

  @Override
  public void assertSystemException(@NotNull CidrDebuggingFixture.DriverEvent event) {
    // On Linux the fault arrives as a SIGSEGV signal, and its text depends on the LLDB version: 21
    // and later print "fault address=0x2", older ones "fault address: 0x2". The version must be
    // known, or the assertion fails first.
    if (isLinuxHost()) {
      CidrDebuggingFixture.assertEvent(event, CidrDebuggingFixture.DriverEvent.Kind.SIGNAL);
      assertEquals(event.toString(), "SIGSEGV", event.name);
      ToolVersion version = ((LLDBDriver)myDriver).getLLDBVersion();
      assertNotNull(version);
      String expectedDescription = 
        version.versionNumber.isOrGreaterThan(21) ? "signal SIGSEGV: address not mapped to object (fault address=0x2)" : "signal SIGSEGV: address not mapped to object (fault address: 0x2)";
      assertEquals(event.toString(), expectedDescription, event.description);
    }
    else if (isWindowsHost()) {
      // On Windows only substrings are checked, so any extra text around the exception code and
      // the access-violation message is tolerated.
      CidrDebuggingFixture.assertEvent(event, CidrDebuggingFixture.DriverEvent.Kind.EXCEPTION);
      Assertions.assertThat(event.description).contains("Exception 0xc0000005");
      Assertions.assertThat(event.description).contains("Access violation writing location 0x00000002");
    }
    else {
      // On any other host the event must be an exception with this exact description.
      CidrDebuggingFixture.assertEvent(event, CidrDebuggingFixture.DriverEvent.Kind.EXCEPTION);
      assertEquals(event.toString(),
                   "EXC_BAD_ACCESS (code=1, address=0x2)", event.description);
    }
  }

  @Test
  public void testCloseProcessInputStreamAfterFinish() throws Exception {
    // Runs the target to completion, destroys the process handler and waits for it to terminate;
    // only then must the driver's internal process input stream be null.
    final BlockingQueue<? extends CidrDebuggingFixture.DriverEvent> events = startDriverAndLaunch(targetExecutionCheckpointEvents());
    CidrDebuggingFixture.waitForEvent(events, FINISHED);
    myDriver.getProcessHandler().destroyProcess();
    assertTrue(CidrExecutionFixture.waitFor(myDriver.getProcessHandler()));
    assertNull(((LLDBDriver)myDriver).getProcessInputInternalStream());
  }

  @Test
  public void testWatchpoints() throws Exception {
    // On Linux the test is skipped by assumption unless the architecture is x86 or x64.
    if (isLinuxHost()) {
      assumeArchitecture().isX86orX64();
    }

    final BlockingQueue<? extends CidrDebuggingFixture.DriverEvent> events = startDriverAndLaunch("func", targetExecutionCheckpointEvents(),
                                                                             withBreakpoint(
                                                                               ((CidrDebugProjectMarkup)myProjectMarkup).FILE_MAIN,
                                                                               ((CidrDebugProjectMarkup)myProjectMarkup).LINE_MAIN_FUNC_STRUCT));

    DebuggerDriver.StopPlace stopPlace = CidrDebuggingFixture.waitForEvent(events, BREAKPOINT).stopPlace;

    // Variables come from frame 0 of the stopped thread, and j is looked up only among the first
    // two children of s.
    final List<LLValue> variables = myDriver.getVariables(stopPlace.thread.getId(), 0);
    final LLValue s = CidrDebuggingFixture.findVariable("s", variables);
    final LLValue j = CidrDebuggingFixture.findVariable("j", myDriver.getVariableChildren(s, 0, 2).list);
    // Places a persistent read watchpoint on s.j; its id is compared below with the number carried
    // by the watchpoint event.
    final LLWatchpoint watchpoint = myDriver.addWatchpoint(stopPlace.thread.getId(), 0, j, "s.j", LLWatchpoint.Lifetime.PERSISTENT,
                                                           LLWatchpoint.AccessType.READ);

    // After resuming, either the watchpoint fires with the matching id or the run stops at the
    // exception on LINE_MAIN_FUNC_CALL; any other event fails the test.
    myDriver.resume();
    CidrDebuggingFixture.DriverEvent event = CidrExecutionFixture.waitFor(events);
    if (CidrDebuggingFixture.isEvent(event, CidrDebuggingFixture.DriverEvent.Kind.WATCHPOINT)) {
      CidrDebuggingFixture.DriverCodepointEvent watchpointEvent = CidrDebuggingFixture.assertEvent(event, CidrDebuggingFixture.DriverEvent.Kind.WATCHPOINT);
      assertEquals(watchpoint.getId(), watchpointEvent.number);
    } // if the watchpoint didn't trigger, the expected exception must still be hit
    else if (CidrDebuggingFixture.isEvent(event, CidrDebuggingFixture.DriverEvent.Kind.EXCEPTION)) {
      CidrDebuggingFixture.DriverExceptionEvent exceptionEvent = CidrDebuggingFixture.assertEvent(event, CidrDebuggingFixture.DriverEvent.Kind.EXCEPTION);
      assertEquals(((CidrDebugProjectMarkup)myProjectMarkup).LINE_MAIN_FUNC_CALL, exceptionEvent.exceptionLine);
    }
    else {
      fail("Unexpected interruption event: " + event);
    }

    // Resumes once more so that the process continues past the stop.
    myDriver.resume();
  }

  @Test
  public void testWatchpointsOnSyntheticChild() throws Exception {
    if (isLinuxHost()) {
      assumeArchitecture().isX86orX64();
    }

    File tmpDir = myTestDataFixture.createTempIODir();
    // The Python module name used in the commands below comes from this file name, so the two must
    // stay in sync.
    File lldbScript = new File(tmpDir, "trivial_synthetic_provider.py");
    // The provider doubles the child count: even index 2k evaluates child k by its name and labels
    // it "[name]", and odd index 2k+1 evaluates "name + 1" and labels it "[name + 1]". For members
    // i and j the indices are 0 "[i]", 1 "[i + 1]", 2 "[j]", 3 "[j + 1]"; get_child_index maps the
    // labels back the same way.
    final String SYNTHETIC_PROVIDER_SCRIPT =
      """
        import lldb
        
        class TrivialSyntheticProvider:
            def __init__(self, val: lldb.SBValue, dict):
                self.val: lldb.SBValue = val.GetNonSyntheticValue()
        
            def update(self):
                return False
        
            def has_children(self):
                return self.val.MightHaveChildren()
        
            def num_children(self):
                return 2 * self.val.num_children
        
            def get_child_at_index(self, index):
                child: lldb.SBValue = self.val.GetChildAtIndex(int(index / 2))
                if index % 2 == 1:
                    return self.val.EvaluateExpression(f"{child.name} + 1", lldb.SBExpressionOptions(), f"[{child.name} + 1]")
                return self.val.EvaluateExpression(child.name, lldb.SBExpressionOptions(), f"[{child.name}]")
        
            def get_child_index(self, name):
                if name.endswith(" + 1]"):
                    return 2 * self.val.GetIndexOfChildWithName(name.removeprefix("[").removesuffix(" + 1]")) + 1
                return 2 * self.val.GetIndexOfChildWithName(name.removeprefix("[").removesuffix("]"))
        """;
    FileUtil.writeToFile(lldbScript, SYNTHETIC_PROVIDER_SCRIPT);

    final BlockingQueue<? extends CidrDebuggingFixture.DriverEvent> events = startDriverAndLaunch("func", targetExecutionCheckpointEvents(),
                                                                             withBreakpoint(
                                                                               ((CidrDebugProjectMarkup)myProjectMarkup).FILE_MAIN,
                                                                               ((CidrDebugProjectMarkup)myProjectMarkup).LINE_MAIN_FUNC_STRUCT));
    final DebuggerDriver.StopPlace stopPlace = CidrDebuggingFixture.waitForEvent(events, BREAKPOINT).stopPlace;
    // The script must be imported before the synthetic rule is added, because the rule refers to
    // the provider class by module name; the regex ".*" applies it to every type.
    myDriver.executeInterpreterCommand("command script import " + lldbScript.getAbsolutePath());
    myDriver.executeInterpreterCommand("type synthetic add -x \".*\" -l trivial_synthetic_provider.TrivialSyntheticProvider");
    final LLValue s = myDriver.evaluate(stopPlace.thread, stopPlace.frame, "s");
    // Requests four children, enough to cover "[i + 1]" and "[j]" under the doubled indexing when
    // s begins with members i and j.
    final Collection<LLValue> children = myDriver.getVariableChildren(s, 0, 4).list;
    final LLValue i = CidrDebuggingFixture.findVariable("[i + 1]", children);
    assertNotNull("Couldn't find [i + 1] child", i);
    // "[i + 1]" is the result of an expression with no address, so adding a watchpoint on it must
    // throw a DebuggerCommandException whose message is not empty.
    DebuggerCommandException watchpointException = null;
    try {
      myDriver.addWatchpoint(stopPlace.thread.getId(), 0, i, "s.[i + 1]", LLWatchpoint.Lifetime.PERSISTENT,
                             LLWatchpoint.AccessType.READ);
    }
    catch (DebuggerCommandException ex) {
      watchpointException = ex;
    }
    assertNotNull("Adding watchpoint for a synthetic child without an address should throw and exception", watchpointException);
    assertFalse("Error message should not be empty", StringUtil.isEmpty(watchpointException.getMessage()));
    final LLValue j = CidrDebuggingFixture.findVariable("[j]", children);
    assertNotNull("Couldn't find [j] child", j);
    // "[j]" evaluates the member itself, so this watchpoint must succeed, and the same
    // watchpoint-or-exception check as in testWatchpoints follows.
    final LLWatchpoint watchpoint = myDriver.addWatchpoint(stopPlace.thread.getId(), 0, j, "s.[j]", LLWatchpoint.Lifetime.PERSISTENT,
                                                           LLWatchpoint.AccessType.READ);
    myDriver.resume();
    CidrDebuggingFixture.DriverEvent event = CidrExecutionFixture.waitFor(events);
    if (CidrDebuggingFixture.isEvent(event, CidrDebuggingFixture.DriverEvent.Kind.WATCHPOINT)) {
      CidrDebuggingFixture.DriverCodepointEvent watchpointEvent = CidrDebuggingFixture.assertEvent(event, CidrDebuggingFixture.DriverEvent.Kind.WATCHPOINT);
      assertEquals(watchpoint.getId(), watchpointEvent.number);
    } // if the watchpoint didn't trigger, the expected exception must still be hit
    else if (CidrDebuggingFixture.isEvent(event, CidrDebuggingFixture.DriverEvent.Kind.EXCEPTION)) {
      CidrDebuggingFixture.DriverExceptionEvent exceptionEvent = CidrDebuggingFixture.assertEvent(event, CidrDebuggingFixture.DriverEvent.Kind.EXCEPTION);
      assertEquals(((CidrDebugProjectMarkup)myProjectMarkup).LINE_MAIN_FUNC_CALL, exceptionEvent.exceptionLine);
    }
    else {
      fail("Unexpected interruption event: " + event);
    }

    myDriver.resume();
  }

  @Test
  public void testExecuteShellCommand() throws Exception {
    startDriver();

    final String TEST_OUTPUT = "ABCDEF123456";

    final List<String> params = new ArrayList<>();
    params.add(TEST_OUTPUT);

    // Runs echo with a single argument; the output is trimmed to drop the trailing newline before
    // comparison, and the exit status must be 0.
    final DebuggerDriver.ShellCommandResult result = myDriver.executeShellCommand("echo", params, null, 5);
    assertEquals(TEST_OUTPUT, result.getOutput().trim());
    assertEquals(0, result.getStatus());
  }

  @Test
  public void testNonMatchingCaseOnCaseInsensitiveFS() throws Exception {
    // do nothing if FS is case-sensitive
    Assume.assumeFalse(SystemInfo.isFileSystemCaseSensitive);
    // The test runs only on a case-insensitive file system and is also skipped on Linux and in
    // CLion.
    assumeSystem().isNotLinux();
    Assume.assumeFalse("LLDB bundled in CLion is not patched to include case-sensitivity fix", PlatformUtils.isCLion());

    // Renames the main source file inside a write action; in AppCode the project is closed before
    // the rename and reopened after it.
    ThrowableConsumer<String, Exception> renameMain = new ThrowableConsumer<String, Exception>() {
      @Override
      public void consume(String name) throws Exception {
        if (PlatformUtils.isAppCode()) {
          myProjectFixture.closeProject();
        }
        WriteAction.runAndWait(() -> {
          ((CidrDebugProjectMarkup)myProjectMarkup).FILE_MAIN.rename(this, name);
        });
        if (PlatformUtils.isAppCode()) {
          myProjectFixture.openProject();
        }
      }
    };
    // Precondition: the fixture's main file starts out named Main.cpp.
    assertEquals("Main.cpp", ((CidrDebugProjectMarkup)myProjectMarkup).FILE_MAIN.getName());

    // Changes only the letter case, so the file on disk is still found while the breakpoint path
    // no longer matches its case.
    renameMain.consume("mAIN.cpp");
    try {

      final BlockingQueue<? extends CidrDebuggingFixture.DriverEvent> events = startDriverAndLaunch(targetExecutionCheckpointEvents(),
                                                                               withBreakpoint(
                                                                                 ((CidrDebugProjectMarkup)myProjectMarkup).FILE_MAIN,
                                                                                 ((CidrDebugProjectMarkup)myProjectMarkup).LINE_MAIN_BEGINNING));

      // The breakpoint set through the renamed file must still be hit, and the program must then
      // run to completion.
      CidrDebuggingFixture.waitForEvent(events, BREAKPOINT);
      myDriver.resume();
      CidrDebuggingFixture.waitForEvent(events, FINISHED);
    }
    finally {
      // Restores the original name even when the test fails, so later tests see Main.cpp again.
      renameMain.consume("Main.cpp");
    }
  }

  @Test
  public void testPythonCommandOutputUsingPrint() throws Exception {
    startDriver();
    loadApp();
    // The spy is set up before any command runs, so the output of each command is read in order
    // with one waitFor call.
    final BlockingQueue<String> outputLines = spyOnOutputLines();

    final File tmpDir = myTestDataFixture.createTempIODir();
    final File lldbScript = new File(tmpDir, "my_lldb.py");

    // The first function prints to standard output. The second calls an undefined name, so Python
    // raises an error and prints a traceback, and only its first line is checked.
    final String PYTHON_SCRIPT_WITH_PRINT =
      "def my_chisel_like_function(debugger, command, result, internal_dict):\n" +
      "  print('echo')\n" +
      "def my_chisel_like_function_with_stderr(debugger, command, result, internal_dict):\n" +
      "  some_undefined_function()\n";

    FileUtil.writeToFile(lldbScript, PYTHON_SCRIPT_WITH_PRINT);

    // The import registers module my_lldb, taken from the file name, and the two add commands bind
    // the functions to the cmd_func and cmd_stderr commands.
    myDriver.executeInterpreterCommand("command script import " + lldbScript.getAbsolutePath());
    myDriver.executeInterpreterCommand("command script add -f my_lldb.my_chisel_like_function cmd_func");
    myDriver.executeInterpreterCommand("command script add -f my_lldb.my_chisel_like_function_with_stderr cmd_stderr");

    myDriver.executeInterpreterCommand("cmd_func");

    final String echoOutput = CidrExecutionFixture.waitFor(outputLines);
    assertEquals("echo\n", echoOutput);

    myDriver.executeInterpreterCommand("cmd_stderr");
    final String stdErr = CidrExecutionFixture.waitFor(outputLines);
    assertEquals("Traceback (most recent call last):\n", stdErr);
  }

  @Test
  public void testPythonSBValueFuncs() throws Exception {
    final BlockingQueue<? extends CidrDebuggingFixture.DriverEvent> events = startDriverAndLaunch("python_sbapi",
                                                                            targetExecutionCheckpointEvents(),
                                                                            withBreakpoint(
                                                                              ((CidrDebugProjectMarkup)myProjectMarkup).FILE_MAIN,
                                                                              ((CidrDebugProjectMarkup)myProjectMarkup).LINE_PYSBAPI_MEMBERS_INITIALIZED));


    CidrDebuggingFixture.waitForEvent(events, BREAKPOINT);

    // The spy is started only after the breakpoint is hit, so the queue receives the output of the
    // script commands below.
    BlockingQueue<String> outputLines = spyOnOutputLines();

    // lldb.frame is the selected frame in LLDB's Python, and its string form must show the main
    // function with its argc parameter.
    myDriver.executeInterpreterCommand(-1, -1, "script str(lldb.frame)");
    Assertions.assertThat(CidrExecutionFixture.waitFor(outputLines)).withFailMessage("Expected that current frame in main func")
      .contains("main(argc");

    // Prints True only when the current frame has a variable named c.
    myDriver.executeInterpreterCommand(-1, -1, "script lldb.frame.vars[\"c\"] != None");
    Assertions.assertThat(CidrExecutionFixture.waitFor(outputLines)).withFailMessage("Expected that exists \"c\" variable")
      .contains("True");

    if (System.getProperty("cpp.test.customLLDBPath") == null) {
      // GetValueForExpressionPath is only checked with the default LLDB, not with a custom LLDB build

      myDriver.executeInterpreterCommand(-1, -1, "script str(lldb.frame.vars[\"c\"][0].GetValueForExpressionPath(\".cl_field_a.class_b.struct_c.struct_c_field\"))");
      //assert path to struct_c
      Assertions.assertThat(CidrExecutionFixture.waitFor(outputLines)).withFailMessage("Expected that path to struct_c is correct")
        .contains("(int) struct_c_field = 56");
    }
  }

  @Test
  public void testLLDBEnvironment() throws Exception {
    startDriver();
    loadApp();
    final BlockingQueue<String> outputLines = spyOnOutputLines();

    myDriver.executeInterpreterCommand("script import os");
    myDriver.executeInterpreterCommand("script print(os.environ['PATH'])");

    // Reads the first output line, which holds the PATH value printed by LLDB's embedded Python;
    // /usr/sbin is expected on Unix hosts and the substring Windows otherwise.
    final String output = CidrExecutionFixture.waitFor(outputLines);
    // the default environment is expected to contain some base system paths
    Assertions.assertThat(output).contains(isUnixHost() ? "/usr/sbin" : "Windows");
  }
}
