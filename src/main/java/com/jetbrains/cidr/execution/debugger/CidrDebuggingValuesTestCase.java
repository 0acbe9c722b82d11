/*
 * Abstract JUnit tests that check how the CIDR debugger shows variable values: integers in decimal
 * and hex, characters, references, structs, strings, arrays, enums, error and muted values, number
 * formats and copied text. A typical test toggles a breakpoint at a line from myProjectMarkup,
 * starts a session with a scenario string, waits for the pause, and reads frame 0 through
 * collectVars. It then checks names, types, values and children with XDebuggerAssertions. Expected
 * text branches on myBackend, isLLDBNatvisEnabled, the MSVC runtime, the host OS and the
 * selectDriver and selectGdbVersion helpers. Tests that change global CidrDebuggerSettings or
 * TestModeFlags undo them in finally blocks, disposeOnTearDown, Disposer or the test root
 * disposable.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.actionSystem.ActionUiKind;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.platform.debugger.impl.ui.XDebuggerEntityConverter;
import com.intellij.testFramework.TestModeFlags;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.XDebuggerAssertions;
import com.intellij.xdebugger.XDebuggerTestUtil;
import com.intellij.xdebugger.XTestCompositeNode;
import com.intellij.xdebugger.XTestValueNode;
import com.intellij.xdebugger.frame.XFullValueEvaluator;
import com.intellij.xdebugger.frame.XNamedValue;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValuePlace;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import com.intellij.xdebugger.impl.frame.XVariablesView;
import com.intellij.xdebugger.impl.ui.XDebuggerUIConstants;
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree;
import com.intellij.xdebugger.impl.ui.tree.actions.XCopyValueAction;
import com.intellij.xdebugger.impl.ui.tree.nodes.HeadlessValueEvaluationCallback;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValuePresentationUtil;
import com.intellij.xdebugger.settings.XDebuggerSettingsManager;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrTestBundle;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.actions.CidrViewAsActionsKt;
import com.jetbrains.cidr.execution.debugger.backend.EvaluationContext;
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriver;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrErrorWithFixValue;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrFullValueEvaluatorProvider;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrRichValuePresentation;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrValue;

import icons.CidrDebuggerIcons;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

import static com.intellij.xdebugger.XDebuggerAssertions.assertVariable;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariableFullValue;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariableFullValueMatches;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariableTypeMatches;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariableValue;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariableValueMatches;
import static com.intellij.xdebugger.XDebuggerAssertions.assertVariables;
import static com.intellij.xdebugger.XDebuggerAssertions.collectChildren;
import static com.intellij.xdebugger.XDebuggerAssertions.computePresentation;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.DebuggerState.RESUMED;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.TIMEOUT;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.findVar;
import static com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture.waitForEvent;
import static com.jetbrains.cidr.execution.debugger.ThrowInTest.throwOn;

/**
 * The three type parameters chain a project fixture, an execution fixture built on it and a
 * debugging fixture built on that. A concrete subclass fixes them and supplies the backend, target
 * and project file. The tests read myBackend, myProjectMarkup and myDebuggingFixture from the base
 * class.
 */
public abstract class CidrDebuggingValuesTestCase<PROJECT_FIXTURE extends CidrProjectFixture<?>,
    EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
    DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>>
    extends CidrDebuggingWithDebugProjectTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE> {

  /**
   * The parameters arrive as target, backend and path, but the super call takes them as backend,
   * target and path, so the order changes here.
   */
  public CidrDebuggingValuesTestCase(final String targetName,
                                     final DebuggerDriverKind backend,
                                     final String fixtureProjectFileRelativePath) {
    super(backend, targetName, fixtureProjectFileRelativePath);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Runs after the base setup has finished, so no test body starts until waitForResolve returns.
    waitForResolve();
  }

  @Test
  public void testBasicValues() throws Exception {
    // The flag is tied to the test root disposable, so rich UI rendering is switched on only for
    // this test and goes back to its earlier value on disposal.
    TestModeFlags.set(CidrRichValuePresentation.RENDER_UI_VALUE, true, getTestRootDisposable());
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_VALUES);
    startDebugSessionAndWaitForPause("values");

    List<XValue> vars = collectVars(0);
    assertVariableValue(vars, "", "1");
    // selectDriver picks one of its two arguments by backend, so whether voidPtr reports children
    // differs between the drivers. The type is checked exactly, and the value is left unchecked
    // (null) here.
    assertVariable(vars, "voidPtr", "void *", null, selectDriver(false, true));
    // The pointer value changes from run to run, so only its shape, 0x followed by hex digits, is
    // matched.
    assertVariableValueMatches(vars, "voidPtr", "0x\\p{XDigit}+");
  }

  @Test
  public void testZeroValues() throws Exception {
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_ZERO_VALUES);
    startDebugSessionAndWaitForPause("zero_values");

    List<XValue> vars = collectVars(0);
    assertVariableValue(vars, "int_var", "0");
    assertVariableValue(vars, "int_t_var", "0");
    assertVariableValue(vars, "int_t_t_var", "0");
    // Null pointers must show as NULL, whether the pointee type is spelled directly, through a
    // typedef of the pointee or through a pointer typedef.
    assertVariableValue(vars, "int_p_var", "NULL");
    assertVariableValue(vars, "int_t_p_var", "NULL");
    assertVariableValue(vars, "pint_t_var", "NULL");
    assertVariableValue(vars, "char_p_var", "NULL");
    assertVariableValue(vars, "char_t_p_var", "NULL");
    assertVariableValue(vars, "pchar_t_var", "NULL");
  }

  @Test
  public void testIntValues() throws Exception {
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_INT_VALUES);
    startDebugSessionAndWaitForPause("int_values");

    // This is computed only after the pause because isMinGWWithCP1252Charset posts a command to
    // the live debug process. Called before startDebugSessionAndWaitForPause, it would have no
    // process to talk to on Windows with GDB.
    boolean isBadCharset = isMinGWWithCP1252Charset();
    final Charset testingCharset = Charset.forName("");

    // With Natvis renderers, an interpreter command forces the renderer charset.
    // XDebuggerAssertions.waitFor blocks until the posted command has run or TIMEOUT runs out, so
    // collectVars then sees the override.
    if (isLLDBNatvisEnabled()) {
      XDebuggerAssertions.waitFor(getDebugProcess().postCommand((CidrDebugProcess.VoidDebuggerCommand)driver -> {
        driver.executeInterpreterCommand("jb_renderers_override_charset cp1252");
      }), TIMEOUT);
    }
    List<XValue> vars = collectVars(0);
    assertVariableValue(vars, "int8", "64 '@'");
    assertVariableValue(vars, "uint8", "");
    // Character forms of bytes above 127 are checked only when the host charset check did not
    // report the problem charset, because the rendered glyph depends on it.
    if (!isBadCharset) {
      if (isLLDBNatvisEnabled()) {
        // With Natvis the expected glyph comes from decoding the single byte with testingCharset.
        // -75 as an unsigned byte is 181, which matches the 'number glyph' layout of the int8 line
        // above.
        assertVariableValue(vars, "int8_neg", "-75 " + getEncodedChar((byte)-75, testingCharset));
        assertVariableValue(vars, "", "240 " + getEncodedChar((byte)-16, testingCharset));
      }
      else {
        // Without Natvis, one driver prints an octal escape. -75 as an unsigned byte is 181 = 2·64
        // + 6·8 + 5, which is octal 265, hence '\265'. Likewise -16 is 240, which is octal 360.
        assertVariableValue(vars, "int8_neg", "-75 " + selectDriver("'\\265'", ""));
        assertVariableValue(vars, "", "240 " + selectDriver("'\\360'", ""));
      }
    }
    assertVariableValue(vars, "", "");
    assertVariableValue(vars, "", "");
    assertVariableValue(vars, "", "");
    if (!isBadCharset) {
      if (isLLDBNatvisEnabled()) {
        assertVariableValue(vars, "", "-78 " + getEncodedChar((byte)-78, testingCharset));
        assertVariableValue(vars, "", "168 " + getEncodedChar((byte)-88, testingCharset));
      }
      else {
        // Same derivation as above: -78 is 178, octal 262, and the unsigned 168 is octal 250. The
        // first number printed keeps the variable's own signedness.
        assertVariableValue(vars, "", "-78 " + selectDriver("'\\262'", ""));
        assertVariableValue(vars, "", "168 " + selectDriver("'\\250'", ""));
      }
    }
    assertVariableValue(vars, "_char", "42 '*'");
    assertVariableValue(vars, "_short", "4242");
    assertVariableValue(vars, "_ushort", "42424");
    assertVariableValue(vars, "_int", "-65536");
    assertVariableValue(vars, "_uint", "65536");
    assertVariableValue(vars, "int64", "");
    assertVariableValue(vars, "uint64", "");
  }

  @Test
  public void testIntValuesHex() throws Exception {
    TestModeFlags.set(CidrRichValuePresentation.RENDER_UI_VALUE, true, getTestRootDisposable());
    // Hex becomes the primary format with no decimal beside it. The finally block resets these two
    // settings to hex off and secondary on, whatever they held before.
    CidrDebuggerSettings.getInstance().setHexFormattingEnabled(true);
    CidrDebuggerSettings.getInstance().setHexAsSecondaryFormattingEnabled(false);
    try {
      CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_INT_VALUES);
      startDebugSessionAndWaitForPause("int_values");
      Charset testingCharset = Charset.forName("");
      // The charset override is posted before isBadCharset is computed and before the variables
      // are collected, so both reads happen with the override in place.
      if (isLLDBNatvisEnabled()) {
        XDebuggerAssertions.waitFor(getDebugProcess().postCommand((CidrDebugProcess.VoidDebuggerCommand)driver -> {
          driver.executeInterpreterCommand("jb_renderers_override_charset cp1252");
        }), TIMEOUT);
      }
      boolean isBadCharset = isMinGWWithCP1252Charset();

      List<XValue> vars = collectVars(0);
      assertVariableValue(vars, "int8", "");
      assertVariableValue(vars, "uint8", "");
      if (!isBadCharset) {
        if (isLLDBNatvisEnabled()) {
          assertVariableValue(vars, "int8_neg", "" + getEncodedChar((byte)-75, testingCharset));
          assertVariableValue(vars, "", "" + getEncodedChar((byte)-16, testingCharset));
        }
        else {
          assertVariableValue(vars, "int8_neg", "" + selectDriver("'\\265'", ""));
          assertVariableValue(vars, "", "" + selectDriver("'\\360'", ""));
        }
      }
      assertVariableValue(vars, "", "");
      assertVariableValue(vars, "", "");
      assertVariableValue(vars, "", "");
      if (!isBadCharset) {
        if (isLLDBNatvisEnabled()) {
          assertVariableValue(vars, "", "" + getEncodedChar((byte)-78, testingCharset));
          assertVariableValue(vars, "", "" + getEncodedChar((byte)-88, testingCharset));
        }
        else {
          assertVariableValue(vars, "", "" + selectDriver("'\\262'", ""));
          assertVariableValue(vars, "", "" + selectDriver("'\\250'", ""));
        }
      }
      assertVariableValue(vars, "_char", "");
      assertVariableValue(vars, "_short", "");
      assertVariableValue(vars, "_ushort", "");
      assertVariableValue(vars, "_int", "");
      // Unsigned 32-bit and 64-bit values render differently under Natvis, so each expectation is
      // chosen per renderer.
      assertVariableValue(vars, "_uint", isLLDBNatvisEnabled() ? "" : "");
      assertVariableValue(vars, "int64", "");
      assertVariableValue(vars, "uint64", isLLDBNatvisEnabled() ? "" : "");
      assertVariableValue(vars, "", "");
      // A zero char is escaped as '\000' by one driver and as '\0' by the other.
      assertVariableValue(vars, "zero", "" + selectDriver("'\\000'", "'\\0'"));
      assertVariableValue(vars, "minus_one", "");
      assertVariableValue(vars, "bit63", "");
    }
    finally {
      CidrDebuggerSettings.getInstance().setHexFormattingEnabled(false);
      CidrDebuggerSettings.getInstance().setHexAsSecondaryFormattingEnabled(true);
    }
  }

  @Test
  public void testIntValuesWithSecondaryHex() throws Exception {
    TestModeFlags.set(CidrRichValuePresentation.RENDER_UI_VALUE, true, getTestRootDisposable());
    // COPY_SECONDARY_HEX_VALUE is scoped to the test root disposable like the render flag.
    // Together with secondary hex formatting, it makes the shown value carry both forms.
    TestModeFlags.set(CidrRichValuePresentation.COPY_SECONDARY_HEX_VALUE, true, getTestRootDisposable());
    CidrDebuggerSettings.getInstance().setHexFormattingEnabled(true);
    CidrDebuggerSettings.getInstance().setHexAsSecondaryFormattingEnabled(true);
    try {
      CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_INT_VALUES);
      startDebugSessionAndWaitForPause("int_values");

      List<XValue> vars = collectVars(0);
      assertVariableValue(vars, "_short", "");
      assertVariableValue(vars, "_ushort", "");
      assertVariableValue(vars, "_int", "");
      assertVariableValue(vars, "_uint", isLLDBNatvisEnabled() ? "" : "");
      assertVariableValue(vars, "int64", "");
      assertVariableValue(vars, "uint64", isLLDBNatvisEnabled() ? "" : "");
      assertVariableValue(vars, "", "");
      assertVariableValue(vars, "minus_one", "");
      assertVariableValue(vars, "bit63", "");
    }
    finally {
      CidrDebuggerSettings.getInstance().setHexFormattingEnabled(false);
      CidrDebuggerSettings.getInstance().setHexAsSecondaryFormattingEnabled(true);
    }
  }

  @Test
  public void testCharValuesWithSecondaryHex() throws Exception {
    TestModeFlags.set(CidrRichValuePresentation.RENDER_UI_VALUE, true, getTestRootDisposable());
    TestModeFlags.set(CidrRichValuePresentation.COPY_SECONDARY_HEX_VALUE, true, getTestRootDisposable());
    CidrDebuggerSettings.getInstance().setHexFormattingEnabled(true);
    CidrDebuggerSettings.getInstance().setHexAsSecondaryFormattingEnabled(true);
    try {
      CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_INT_VALUES);
      startDebugSessionAndWaitForPause("int_values");

      // The assumption is checked after the session has started, so the session still runs before
      // the test is skipped. The finally block still restores the settings, because the assumption
      // failure is thrown inside the try.
      Assume.assumeFalse("LLDB with Natvis gets its own test in CLionLLDBDebuggingValuesTest", isLLDBNatvisEnabled());
      List<XValue> vars = collectVars(0);
      assertVariableValue(vars, "uint8", "");
    }
    finally {
      CidrDebuggerSettings.getInstance().setHexFormattingEnabled(false);
      CidrDebuggerSettings.getInstance().setHexAsSecondaryFormattingEnabled(true);
    }
  }

  @Test
  public void testReferenceValues() throws Exception {
    TestModeFlags.set(CidrRichValuePresentation.RENDER_UI_VALUE, true, getTestRootDisposable());
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_VALUES);
    startDebugSessionAndWaitForPause("values");

    List<XValue> vars = collectVars(0);
    XValue r = findVar(vars, "");
    // The optional (const) suffix lets the same pattern accept drivers that append const to the
    // reference type.
    assertVariableTypeMatches(r, "", "int &(const)?");
    assertVariableValue(r, "", "1");

    XValue rr = findVar(vars, "rr");
    // The rvalue reference renders three ways. GDB may report an unknown type or just 0. Natvis
    // gives the type and value on the node itself. Other renderers put the referenced 0 in a
    // child, so the child list is searched instead.
    if (myBackend == DebuggerDriverKind.GDB) {
      assertVariableValueMatches(rr, "rr", "(<unknown type in.*>)|0");
    }
    else if (isLLDBNatvisEnabled()) {
      assertVariableValueMatches(rr, "rr", "int &&", "0");
    }
    else {
      assertVariableTypeMatches(rr, "rr", "int &&(const)?");
      assertVariableValueMatches(collectChildren(rr), "", "0");
    }
    XValue pr = findVar(vars, "");
    assertVariableTypeMatches(pr, "", "int \\*&(const)?");
    // The pointer reference has the most layouts. GDB shows the pointee directly as an int child
    // with value 1. Natvis shows the address with a {1} summary and one child. Other renderers
    // need two levels: an int * child whose own child holds 1.
    if (myBackend == DebuggerDriverKind.GDB) {
      assertVariable(collectChildren(pr), "", "int", "1", false);
    }
    else if (isLLDBNatvisEnabled()) {
      assertVariableValueMatches(pr, "", "int *&", "0x\\p{XDigit}+ \\{1\\}", true);
      assertVariableValue(collectChildren(pr), "", "1");
    }
    else {
      List<XValue> children = collectChildren(pr);
      XValue prr = findVar(children, "");
      assertVariable(prr, "", "int *", null, true);
      assertVariableValue(collectChildren(prr), "", "1");
    }
  }

  @Test
  public void testValuesOfStructs() throws Exception {
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_STRUCTURE_VALUES);
    startDebugSessionAndWaitForPause("structure_values");

    List<XValue> vars = collectVars(0);
    XValue s = findVar(vars, "structure");
    assertStrictChildren(s);

    s = findVar(vars, "pstructure");
    assertStrictChildren(s);

    s = findVar(vars, "pstructure_null");
    // A null struct pointer must expand to nothing, unlike the non-null pointer above, which shows
    // the two fields.
    assertEmpty(collectChildren(s));

    s = findVar(vars, "rstructure");
    assertStrictChildren(s);

    s = findVar(vars, "structure_typedef");
    assertStrictChildren(s);

    s = findVar(vars, "pstructure_typedef");
    assertStrictChildren(s);

    s = findVar(vars, "pstructure_ptypedef");
    assertStrictChildren(s);

    s = findVar(vars, "ppstructure_typedef");
    // A pointer to a pointer adds one more level, so the fields are checked on the first child,
    // the once-dereferenced pointer.
    assertStrictChildren(collectChildren(s).get(0));
  }

  @Test
  public void testSeparator() throws Exception {
    final boolean origValue = CidrDebuggerSettings.getInstance().isShowTypes();
    // The original show-types setting is captured before any change and restored at teardown,
    // because the blocks below switch it off and on.
    disposeOnTearDown(() -> CidrDebuggerSettings.getInstance().setShowTypes(origValue));
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_STRUCTURE_VALUES);
    startDebugSessionAndWaitForPause("structure_values");

    List<XValue> vars = collectVars(0);
    XValue struct = findVar(vars, "structure"); // simple struct and pointer
    XValue structPtr = findVar(vars, "pstructure");
    {
      CidrDebuggerSettings.getInstance().setShowTypes(false);
      // A local node subclass records the separator from the presentation the value applies, after
      // the base class has stored the rest. Each block declares its own copy of this class.
      class MyAwesomeXTestNode extends XTestValueNode {
        String mySeparator = null;

        @Override
        public void applyPresentation(@Nullable Icon icon, @NotNull XValuePresentation valuePresentation, boolean hasChildren) {
          super.applyPresentation(icon, valuePresentation, hasChildren);
          mySeparator = valuePresentation.getSeparator();
        }
      }
      MyAwesomeXTestNode node = new MyAwesomeXTestNode();

      struct.computePresentation(node, XValuePlace.TREE);
      node.waitFor(TIMEOUT);

      // The empty-separator rule is checked only when the struct's value text is empty; otherwise
      // the test is skipped rather than failed.
      Assume.assumeTrue(StringUtil.isEmpty(node.myValue));
      assertEquals("If value is empty and type is not shown, the separator should be empty", "", node.mySeparator);
    }
    {
      // Turning address hiding off for the project makes the pointer show an address, so its
      // presentation needs a non-empty separator.
      getProject().putUserData(CidrValue.DO_NOT_SHOW_ADDRESSES, false);
      class MyAwesomeXTestNode extends XTestValueNode {
        String mySeparator = null;

        @Override
        public void applyPresentation(@Nullable Icon icon, @NotNull XValuePresentation valuePresentation, boolean hasChildren) {
          super.applyPresentation(icon, valuePresentation, hasChildren);
          mySeparator = valuePresentation.getSeparator();
        }
      }
      MyAwesomeXTestNode node = new MyAwesomeXTestNode();

      structPtr.computePresentation(node, XValuePlace.TREE);
      node.waitFor(TIMEOUT);

      Assert.assertNotEquals("Separator for pointer should not be empty", "", node.mySeparator);
    }
    {
      // With types shown, the struct has a type to display even with an empty value, so a
      // separator is expected.
      CidrDebuggerSettings.getInstance().setShowTypes(true);
      class MyAwesomeXTestNode extends XTestValueNode {
        String mySeparator = null;

        @Override
        public void applyPresentation(@Nullable Icon icon, @NotNull XValuePresentation valuePresentation, boolean hasChildren) {
          super.applyPresentation(icon, valuePresentation, hasChildren);
          mySeparator = valuePresentation.getSeparator();
        }
      }
      MyAwesomeXTestNode node = new MyAwesomeXTestNode();

      struct.computePresentation(node, XValuePlace.TREE);
      node.waitFor(TIMEOUT);

      Assert.assertNotEquals("If value or type are not empty, the separator should be shown", "", node.mySeparator);
    }
  }

  /**
   * Requires exactly two children, both int, holding 10 and 20. The struct, pointer, reference and
   * typedef forms above all share this check.
   */
  private static void assertStrictChildren(XValue s) {
    List<XValue> children = collectChildren(s);
    assertSize(2, children);
    assertVariable(children, "", "int", "10", false);
    assertVariable(children, "", "int", "20", false);
  }

  @Test
  public void testValuesOfStrings() throws Exception {
    TestModeFlags.set(CidrRichValuePresentation.RENDER_UI_VALUE, true, getTestRootDisposable());
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_STRING_VALUES);
    startDebugSessionAndWaitForPause("string_values");

    final List<XValue> vars = collectVars(0);
    if (isLLDBNatvisEnabled()) {
      // Natvis prefixes char pointers and char arrays with an address, so they are matched as
      // regex. Other renderers give the plain quoted text.
      assertVariableValueMatches(vars, "cString", "0x\\p{XDigit}+ \"hello\"");
      assertVariableValueMatches(vars, "staticCharArray", "0x\\p{XDigit}+ \"hello\"");
    }
    else {
      assertVariableValue(vars, "cString", "\"hello\"");
      // For a static char array, the expected text depends on the driver and, for GDB, on the
      // version checked against 14.
      assertVariableValue(vars, "staticCharArray", selectDriver(selectGdbVersion("", 14, "\"hello\""), "\"hello\""));
    }

    // The dynamic char array is not checked with the MSVC runtime. On macOS it is expected to be
    // unavailable, and elsewhere the Natvis form keeps an address prefix and a truncated
    // "hello...".
    if (!isMSVCRuntime()) {
      if (isMacHost()) {
        assertVariableValue(vars, "dynamicCharArray", "Variable is not available");
      }
      else {
        if (isLLDBNatvisEnabled()) {
          assertVariableValueMatches(vars, "dynamicCharArray", "0x\\p{XDigit}+ \"hello\\.\\.\\."); // has address prefix
        }
        else {
          assertVariableValue(vars, "dynamicCharArray", selectDriver(selectGdbVersion("", 14, "\"hello\""), "\"hello\""));
        }
      }
    }
  }

  @Test
  public void testStringVisualizers() throws Exception {
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_STRING_VISUALIZERS);
    startDebugSessionAndWaitForPause("string_visualizers");

    final List<XValue> vars = collectVars(0);
    {
      XTestValueNode noVisualizer = computePresentation(findVar(vars, "noVisualizer"));
      // A string with no visualizer must not offer a full-value evaluator at all.
      assertNull(noVisualizer.myFullValueEvaluator);
    }

    // Different byte sequences to test different Visualizers, some tests overlap
    assertVariableFullValue(findVar(vars, "regular"), "");
    assertVariableFullValue(findVar(vars, "wide"), "");
    if (!isMSVCRuntime()) {
      assertVariableFullValue(findVar(vars, "utf8"), "");
    }
    assertVariableFullValue(findVar(vars, "utf16"), "");
    assertVariableFullValue(findVar(vars, "utf32"), "");

    // The longValue expectation wraps a 300-fold repetition and ends with the closing "\"}" of the
    // visualizer output.
    assertVariableFullValue(findVar(vars, "longValue"), "" + StringUtil.repeat("", 300) + "\"}");
  }

  @Test
  public void testStringEscaping() throws Exception {
    TestModeFlags.set(CidrRichValuePresentation.RENDER_UI_VALUE, true, getTestRootDisposable());
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_STRING_VALUES);
    startDebugSessionAndWaitForPause("string_values");

    final List<XValue> vars = collectVars(0);
    final String expected = "";
    if (isLLDBNatvisEnabled()) {
      // Pattern.quote turns the expected escaped text into a literal, so backslashes and quotes in
      // it are not read as regex, while the address before it stays a pattern.
      assertVariableValueMatches(vars, "escaping", "0x\\p{XDigit}+ " + Pattern.quote(expected));
    }
    else {
      assertVariableValue(vars, "escaping", expected);
    }
  }

  @Test
  public void testRichValueMarkupEscaping() throws Exception {
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_RICH_VALUE_MARKUP_ESCAPING);
    startDebugSessionAndWaitForPause("rich_value_markup_escaping");

    final List<XValue> vars = collectVars(0);
    assertVariableValue(vars, "", "");
  }

  /**
   * Only a Windows host with GDB can report the problem charset; every other setup returns false
   * at once. The posted command requires a GDBDriver and interrupts the inferior to run the GDB
   * console command "show host-charset". It returns whether the output contains the given text,
   * waiting up to TIMEOUT.
   */
  protected boolean isMinGWWithCP1252Charset() {
    if (isWindowsHost() && (myBackend == DebuggerDriverKind.GDB)) {
      return XDebuggerAssertions.waitFor(getDebugProcess().postCommand(driver -> {
        //noinspection deprecation
        assertTrue(driver instanceof GDBDriver);
        GDBDriver gdbDriver = (GDBDriver)driver;
        String charset = gdbDriver.interruptAndExecuteConsole("show host-charset");
        return charset.contains("");
      }), TIMEOUT);
    }
    return false;
  }

  /**
   * @return encoded string as 'char' statement. For example ''€''
   */
  protected String getEncodedChar(byte code, @NotNull Charset charset) {
    // A one-element byte array is decoded with the given charset and wrapped in single quotes.
    // String(byte[], Charset) replaces bytes the charset cannot map with its replacement character
    // instead of throwing.
    return "'" + new String(new byte[]{code}, charset) + "'";
  }

  @Test
  public void testValuesOfUnicodeStrings() throws Exception {
    TestModeFlags.set(CidrRichValuePresentation.RENDER_UI_VALUE, true, getTestRootDisposable());
    // The MSVC check needs no session and runs first. The charset check needs a paused process, so
    // it follows the session start.
    Assume.assumeFalse("Unicode isn't handled correctly on MSVC debugger", isMSVCRuntime());
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_STRING_VALUES);
    startDebugSessionAndWaitForPause("string_values");
    Assume.assumeFalse("MinGW with CP1252 charset", isMinGWWithCP1252Charset());
    List<XValue> vars = collectVars(0);
    if (isLLDBNatvisEnabled()) {
      assertVariableValueMatches(vars, "cStringRussian", "0x\\p{XDigit}+ \"" + CidrTestBundle.message("russian.hello") + "\"");
    }
    else {
      assertVariableValue(vars, "cStringRussian", "\"" + CidrTestBundle.message("russian.hello") + "\"");
    }
    String unicodeTest = "";
    String u_supplementaryTest_16 = "";
    String supplementaryTest_32 = "";
    // The width of wchar_t is read from a variable in the program. "4" means a 32-bit wchar, and
    // only then are the supplementary-plane strings checked in the non-Natvis branch.
    XValue sizeofWcharVar = XDebuggerTestUtil.findVar(vars, "sizeofWchar");
    assertNotNull(sizeofWcharVar);
    XTestValueNode sizeofWcharNode = XDebuggerTestUtil.computePresentation(sizeofWcharVar);
    boolean is32bitWchar = "4".equals(sizeofWcharNode.myValue);
    if (isLLDBNatvisEnabled()) {
      assertVariableValueMatches(vars, "wString", "" + unicodeTest + "\"");
      assertVariableValueMatches(vars, "wSuppString", "" + supplementaryTest_32 + "\"");
      assertVariableValueMatches(vars, "c16String", "" + unicodeTest + "\"");
      assertVariableValueMatches(vars, "c16SuppString", "" + u_supplementaryTest_16 + "\"");
      assertVariableValueMatches(vars, "c16UndefString", "");
      assertVariableValueMatches(vars, "c32String", "" + unicodeTest + "\"");
      assertVariableValueMatches(vars, "c32SuppString", "" + supplementaryTest_32 + "\"");
      assertVariableValueMatches(vars, "c32UndefString", "0x\\p{XDigit}+ U\"undefined \ufffd symbol\"");
    }
    else {
      assertVariableValue(vars, "wString", "" + unicodeTest + "\"");
      if (is32bitWchar) {
        assertVariableValue(vars, "wSuppString", "" + supplementaryTest_32 + "\"");
      }
      assertVariableValue(vars, "c16String", "" + unicodeTest + "\"");
      if (is32bitWchar) {
        assertVariableValue(vars, "c16SuppString", "" + u_supplementaryTest_16 + "\"");
      }
      assertVariableValue(vars, "c16UndefString", "");
      assertVariableValue(vars, "c32String", "" + unicodeTest + "\"");
      if (is32bitWchar) {
        assertVariableValue(vars, "c32SuppString", "" + supplementaryTest_32 + "\"");
      }
      // A code unit with no defined character prints as the escape \xffffffff with one driver and
      // as U+FFFD with the other.
      assertVariableValue(vars, "c32UndefString", selectDriver("U\"undefined \\xffffffff symbol\"", "U\"undefined \ufffd symbol\""));
    }
  }

  @Test
  public void testValuesOfLongAndRepeatingStrings() throws Exception {
    // Only the GDB and LLDB backends run this; the session argument carries the same 2000 used for
    // maxValueLen.
    Assume.assumeTrue(myBackend == DebuggerDriverKind.GDB || myBackend == DebuggerDriverKind.LLDB);
    TestModeFlags.set(CidrRichValuePresentation.RENDER_UI_VALUE, true, getTestRootDisposable());
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_LONG_VALUES);
    final int maxValueLen = 2000;
    startDebugSessionAndWaitForPause("long_values 2000");

    List<XValue> vars = collectVars(0);

    StringBuilder expectedLongBuff = new StringBuilder(maxValueLen);
    StringBuilder expectedRepeatingBuff = new StringBuilder(maxValueLen);
    // Builds two 2000-character strings: the digits cycling 0 to 9 (i % 10, so "0123456789" 200
    // times) and 2000 copies of '1'.
    for (int i = 0; i < maxValueLen; i++) {
      expectedLongBuff.append(i % 10);
      expectedRepeatingBuff.append(1);
    }
    String expectedLongString = expectedLongBuff.toString();
    String expectedRepeatingString = expectedRepeatingBuff.toString();

    // For std::string, an address prefix is expected only with Natvis on Linux, and the macOS flag
    // selects the quoted ending of the short value.
    assertShortValueAndFullValue(findVar(vars, "longStdString"), expectedLongString, isLLDBNatvisEnabled() && isLinuxHost(), isMacHost());
    assertShortValueAndFullValue(findVar(vars, "repeatingStdString"), expectedRepeatingString, isLLDBNatvisEnabled() && isLinuxHost(), isMacHost());

    assertShortValueAndFullValue(findVar(vars, "longCharPointer"), expectedLongString, isLLDBNatvisEnabled());
    assertShortValueAndFullValue(findVar(vars, "repeatingCharPointer"), expectedRepeatingString, isLLDBNatvisEnabled());

    assertShortValueAndFullValue(findVar(vars, "longStaticCharArray"),
                                 selectDriver(selectGdbVersion("", 14, expectedLongString), expectedLongString),
                                 isLLDBNatvisEnabled());
    assertShortValueAndFullValue(findVar(vars, "repeatingStaticCharArray"), selectDriver(selectGdbVersion("", 14, expectedRepeatingString), expectedRepeatingString),
                                 isLLDBNatvisEnabled());

    // the struct holds a dynamically allocated buffer
    String expectedBufString = StringUtil.repeatSymbol('a', 10 * 1024 * 1024); // buffer is 10M
    assertShortValueAndFullValue(findVar(vars, "buf"), expectedBufString, isLLDBNatvisEnabled());
    if (!isMSVCRuntime()) {
      // Under LLDB on macOS the dynamic arrays are expected to be unavailable. GDB checks them
      // without an address prefix and with the expected text chosen by GDB version 14.
      if (myBackend == DebuggerDriverKind.LLDB) {
        if (isMacHost()) {
          assertVariableValue(vars, "longDynamicCharArray", "Variable is not available");
          assertVariableValue(vars, "repeatingDynamicCharArray", "Variable is not available");
        }
        else if (isLinuxHost()) {
        }
      }
      else { /*GDB*/
        assertShortValueAndFullValue(findVar(vars, "longDynamicCharArray"), selectGdbVersion("", 14, expectedLongString), false);
        assertShortValueAndFullValue(findVar(vars, "repeatingDynamicCharArray"), selectGdbVersion("", 14, expectedRepeatingString), false);
      }
    }
  }

  /**
   * Checks short value, full value assuming that {@code expected} String be strings.
   * Shortened labels checks by initial string chunk. String in console expected to started with prefix {@code '"'}.
   * If with address {@code withAddress} is true, expected to be started with address prefix like {@code '0x00000000 '}
   *
   * @param var         XValue variable to check
   * @param expected    expected string value
   * @param withAddress if true, result will be checked against address prefix
   */
  private void assertShortValueAndFullValue(@NotNull XValue var, @NotNull String expected, boolean withAddress) throws Exception {
    // Delegates with the natvis-priority flag off, so a Natvis short value is expected to end in
    // "..." with no closing quote.
    assertShortValueAndFullValue(var, expected, withAddress, false);
  }

  /**
   * Checks short value, full value assuming that {@code expected} String be strings.
   * Shortened labels checks by initial string chunk. String in console expected to started with prefix {@code '"'}.
   * If with address {@code withAddress} is true, expected to be started with address prefix like {@code '0x00000000 '}
   *
   * @param var         XValue variable to check
   * @param expected    expected string value
   * @param withAddress if true, result will be checked against address prefix
   * @param builtinDataFormatterPrioritizeNatvis prioritize natvis
   */
  private void assertShortValueAndFullValue(@NotNull XValue var, @NotNull String expected, boolean withAddress,
                                            boolean builtinDataFormatterPrioritizeNatvis) throws Exception {
    // The short value is the first 256 characters. Strings of 1000 characters or more also get a
    // full value, capped at 1 MiB (1,048,576 characters).
    final int MAX_CONSOLE_LEN = 256; // maximum lenght of displayed value
    final int MAX_FULL_VALUE_LEN = 1 * 1024 * 1024;// maximum length for full value

    String expectedShort = expected;
    // An empty expected string is compared as is. Otherwise a quote is added, then
    // StringUtil.first with no ellipsis takes the first 256 characters, and the ending is either
    // "..." or "...\"". For the 2000-digit string that gives a quote, "0123456789" repeated to 256
    // characters ("…012345"), then the ending.
    if (!expected.isEmpty()) {
      expectedShort = '"' + StringUtil.first(expected, MAX_CONSOLE_LEN, false);
      expectedShort += isLLDBNatvisEnabled() && !builtinDataFormatterPrioritizeNatvis ? "..." : "...\"";
    }
    if (withAddress) {
      assertVariableValueMatches(var, null, "0x\\p{XDigit}+ " + expectedShort);
    }
    else {
      assertVariableValue(var, null, expectedShort);
    }
    // Values under 1000 characters must report no full value at all, so the expected full value is
    // null.
    if (expected.length() < 1000) { // short values have no separate full value
      assertVariableFullValue(var, null);
    }
    else {
      // The full value is quoted only without rich description. For the 2000-digit string that is
      // quote, all 2000 characters, quote. For the 10 MiB buffer it is quote, the first 1,048,576
      // characters and "...", with no closing quote.
      boolean richValueDescription = isRichValueDescriptionEnabled(var);
      String expectedFull = richValueDescription ? "" : "\"";
      expectedFull += StringUtil.first(expected, MAX_FULL_VALUE_LEN, false);
      if (expected.length() > MAX_FULL_VALUE_LEN) {
        expectedFull += "...";
      }
      else {
        expectedFull += richValueDescription ? "" : "\"";
      }
      // The address prefix is matched only for the plain quoted form; a rich description is
      // compared exactly even when withAddress is set.
      if (withAddress && !richValueDescription) {
        assertVariableFullValueMatches(var, "0x\\p{XDigit}+ " + expectedFull);
      }
      else {
        assertVariableFullValue(var, expectedFull);
      }
    }
  }

  /**
   * Checks the process-wide switch first. Otherwise, for a CidrPhysicalValue, it asks the value
   * itself on the debugger thread, building its evaluation context from the driver there. Any
   * other kind of value gives false.
   */
  private boolean isRichValueDescriptionEnabled(@NotNull XValue var) {
    if (getDebugProcess().isRichValueDescriptionEnabled()) {
      return true;
    }
    if (var instanceof CidrPhysicalValue) {
      CidrPhysicalValue cidrValue = (CidrPhysicalValue)var;
      return XDebuggerAssertions.waitFor(getDebugProcess().postCommand(driver -> cidrValue.isRichValueDescriptionEnabled(cidrValue.createEvaluationContext(driver, null))), TIMEOUT);
    }
    return false;
  }


  @Test
  public void testValuesOfStaticCArrays() throws Exception {
    TestModeFlags.set(CidrRichValuePresentation.RENDER_UI_VALUE, true, getTestRootDisposable());
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_ARRAYS);
    startDebugSessionAndWaitForPause("arrays");

    List<XValue> vars = collectVars(0);

    // Zero-length arrays exist only off the MSVC runtime. Such an array must report children in
    // its presentation but yield none when expanded.
    if (hasZeroLengthArrays()) {
      if (isLLDBNatvisEnabled()) {
        assertVariableValueMatches(vars, "emptyCArray", null, "0x\\p{XDigit}+ \\{}", true);
      }
      else {
        assertVariable(vars, "emptyCArray", null, "", true);
      }
      assertEmpty(collectChildren(XDebuggerTestUtil.findVar(vars, "emptyCArray")));
    }

    if (isLLDBNatvisEnabled()) {
      assertVariableValueMatches(vars, "cArray", null, "0x\\p{XDigit}+ \\{0x\\p{XDigit}+ \"one\", 0x\\p{XDigit}+ \"two\"\\}", true);
    }
    else {
      assertVariable(vars, "cArray", null, "", true);
    }
    List<XValue> children = collectChildren(XDebuggerTestUtil.findVar(vars, "cArray"));
    assertSize(2, children);
    if (isLLDBNatvisEnabled()) {
      assertVariableValueMatches(children, "[0]", "0x\\p{XDigit}+ \"one\"");
      assertVariableValueMatches(children, "[1]", "0x\\p{XDigit}+ \"two\"");
    }
    else {
      assertVariableValue(children, "[0]", "\"one\"");
      assertVariableValue(children, "[1]", "\"two\"");
    }
    if (isLLDBNatvisEnabled()) {
      assertVariableValueMatches(vars, "cIntArray", null, "0x\\p{XDigit}+ \\{1, 2\\}", true);
    }
    else {
      assertVariable(vars, "cIntArray", null, "", true);
    }
    children = collectChildren(XDebuggerTestUtil.findVar(vars, "cIntArray"));
    assertSize(2, children);
    assertVariableValue(children, "[0]", "1");
    assertVariableValue(children, "[1]", "2");

    // children of a large array come in chunks of 50
    XTestCompositeNode node = new XTestCompositeNode(XDebuggerTestUtil.findVar(vars, ""));
    children = node.collectChildren();
    assertSize(50, children);
    assertVariable(children.get(0), "[0]", null, null, null);
    assertVariable(children.get(49), "[49]", null, null, null);
    children = node.collectChildren();
    assertSize(50, children);
    assertVariable(children.get(0), "[50]", null, null, null);
    assertVariable(children.get(49), "[99]", null, null, null);
    children = node.collectChildren();
    assertSize(20, children);
    assertVariable(children.get(0), "[100]", null, null, null);
    assertVariable(children.get(19), "[119]", null, null, null);
  }

  private boolean hasZeroLengthArrays() {
    // Whether zero-length arrays are built depends only on the MSVC runtime; tests that need them
    // check this first.
    return !isMSVCRuntime(); // MSVC doesnt support arrays with length 0
  }

  @Test
  public void testValuesOfPointerCArrays() throws Exception {
    TestModeFlags.set(CidrRichValuePresentation.RENDER_UI_VALUE, true, getTestRootDisposable());
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_ARRAYS);
    startDebugSessionAndWaitForPause("arrays");
    final int frameIndex = 0;
    List<XValue> vars = collectVars(frameIndex);
    if (hasZeroLengthArrays()) {
      assertVariable(vars, "pEmptyCArray", null, null, true);
    }
    // A null array pointer shows NULL, says it has no children and indeed yields none.
    assertVariable(vars, "pNilCArray", null, "NULL", false);
    assertEmpty(collectChildren(XDebuggerTestUtil.findVar(vars, "pNilCArray")));

    List<XValue> children = collectChildren(XDebuggerTestUtil.findVar(vars, "pCArray"));
    // A non-null array pointer expands to one child named by the dereference, *pCArray, which
    // holds the first element.
    assertVariables(children, "*pCArray");
    if (isLLDBNatvisEnabled()) {
      assertVariableValueMatches(children.get(0), "*pCArray", "0x\\p{XDigit}+ \"one\"");
    }
    else {
      assertVariableValue(children.get(0), "*pCArray", "\"one\"");
    }
  }

  @Test
  public void testValuesOfEnums() throws Exception {
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_ENUMS);
    startDebugSessionAndWaitForPause("enums");

    List<XValue> vars = collectVars(0);
    assertVariable(vars, "someEnumInt", "int", "11", false);
    assertVariable(vars, "someEnum", "SomeEnum", "SomeEnumValue2", false);
    assertVariable(vars, "someEnum_tInt", "int", "11", false);
    // Under MSVC the typedef of the enum is reported with the enum's own name instead of the
    // typedef name.
    assertVariable(vars, "someEnum_t", isMSVCRuntime() ? "SomeEnum" : "SomeEnum_t", "SomeEnumValue2", false);
    assertVariable(vars, "someAnonEnumInt", "int", "21", false);
    assertVariable(vars, "someAnonEnum_tInt", "int", "21", false);
    assertVariable(vars, "someAnonEnum_t", "SomeAnonEnum_t", "SomeAnonEnumValue2", false);
    // A typedef of an untyped enum is reported as plain int.
    assertVariable(vars, "someUntypedEnum_t", "int", "31", false);
  }

  @Test
  public void testHexValuesOfEnums() throws Exception {
    // The current hex settings are saved before they are changed and restored at teardown, so
    // later tests see the values this one found.
    final boolean hexFormattingDefault = CidrDebuggerSettings.getInstance().isHexFormattingEnabled();
    final boolean hexAsSecondaryDefault = CidrDebuggerSettings.getInstance().isHexAsSecondaryFormattingEnabled();
    disposeOnTearDown(() -> {
      CidrDebuggerSettings.getInstance().setHexFormattingEnabled(hexFormattingDefault);
      CidrDebuggerSettings.getInstance().setHexAsSecondaryFormattingEnabled(hexAsSecondaryDefault);
    });
    CidrDebuggerSettings.getInstance().setHexFormattingEnabled(true);
    CidrDebuggerSettings.getInstance().setHexAsSecondaryFormattingEnabled(false);

    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_ENUMS);
    startDebugSessionAndWaitForPause("enums");

    // Rich text is switched off on the debug process so the computed myValue is plain text that
    // can be compared directly.
    getDebugProcess().putUserData(CidrValue.THREAT_VALUE_AS_RICH_TEXT, false);
    List<XValue> vars = collectVars(0);

    String value = computePresentation(findVar(vars, "flags")).myValue;
    // If the flags value was not rendered as hex at all, the test is skipped instead of failing
    // the exact comparison.
    Assume.assumeTrue("value wasn't shown as hex", value.startsWith(""));
    assertEquals("", value); // bitwise expression on enum
  }

  @Test
  public void testValuesOfDerivedClass() throws Exception {
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_DERIVED_CLASS);
    startDebugSessionAndWaitForPause("derived_class");
    List<XValue> vars = collectVars(0);
    doTestValuesOfDerivedClass(vars, "derived", "MyDerivedClass");
    doTestValuesOfDerivedClass(vars, "rBase", "MyDerivedClass &");
    doTestValuesOfDerivedClass(vars, "pBase", "MyDerivedClass *");
  }

  /**
   * The same checks apply whether the object is reached by value, reference or pointer. It must
   * have children: a MyBaseClass node and the field derevo holding 42. The base node in turn
   * expands to a MyClass entry.
   */
  private static void doTestValuesOfDerivedClass(List<XValue> vars, String name, String type) {
    XValue derived = findVar(vars, name);
    assertVariable(derived, name, type, null, true);

    List<XValue> derivedChildren = collectChildren(derived);
    assertVariables(derivedChildren, "MyBaseClass", "derevo");
    assertVariable(derivedChildren, "derevo", "int", "42", false);
    assertVariable(derivedChildren, "MyBaseClass", "MyBaseClass", null, true);

    List<XValue> baseChildren = collectChildren(XDebuggerTestUtil.findVar(derivedChildren, "MyBaseClass"));
    assertVariables(baseChildren, "MyClass");
  }

  @Test
  public void testValuesWithOptimizedOutStaticMember() throws Exception {
    CidrDebuggingUtilKt
      .toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_OPTIMIZED_OUT_STATIC_MEMBER);
    startDebugSessionAndWaitForPause("optimized_out_static_member");
    List<XValue> vars = collectVars(0);
    final XValue f1 = findVar(vars, "");
    // The type pattern accepts the template name with or without its TRAITS argument, since
    // drivers print it differently.
    assertVariableTypeMatches(f1, "", "optimized_foo<TRAITS(<1?> ?)?>");
    final List<XValue> children = collectChildren(f1);
    // A driver may list no members. If it lists any, there must be exactly one: a const unsigned
    // int shown as <optimized out>.
    if (!children.isEmpty()) {
      assertSize(1, children);
      XValue child = children.get(0);
      assertVariable(child, "", "const unsigned int", "<optimized out>", false);
    }
  }

  @Test
  public void testValuesWithPrettyPrinterRecursion() throws Exception {
    TestModeFlags.set(CidrRichValuePresentation.RENDER_UI_VALUE, true, getTestRootDisposable());
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_PRETTY_PRINTER_RECURSION);
    startDebugSessionAndWaitForPause("pretty_printer_recursion");

    List<XValue> vars = collectVars(0);
    XValue is = findVar(vars, "");
    // The recursive pretty-printed value has three expected forms. MSVC shows a [ptr] summary.
    // Natvis is checked only on Linux, with an _M_current summary. Otherwise selectDriver picks
    // the quoted text or the driver's own form.
    if (isMSVCRuntime()) {
      assertVariableValueMatches(is, "", null, "\\{\\[ptr\\]=0x\\p{XDigit}+ \"foo\"\\}", true);
    }
    else if (isLLDBNatvisEnabled()) {
      if (isLinuxHost()) {
        assertVariableValueMatches(is, "", null, "\\{_M_current=0x\\p{XDigit}+.*",
                                   true);
      }
    }
    else {
      assertVariable(is, "", null, selectDriver("\"foo\"", ""), true);
    }

    // LLDB without MSVC and without libc++ stops after the value check, so its children are never
    // inspected.
    boolean isExpectedToFail = myBackend == DebuggerDriverKind.LLDB && !isMSVCRuntime() && !isTargetLibcxx();
    if (isExpectedToFail) {
      return;
    }
    List<XValue> children = collectChildren(is);
    if (myBackend == DebuggerDriverKind.LLDB) {
      // LLDB expects two children with MSVC, the first being [ptr], and one child named item
      // otherwise. GDB must show no children.
      assertSize(isMSVCRuntime() ? 2 : 1, children);
      XValue child = children.get(0);
      if (isMSVCRuntime()) {
        assertVariableValueMatches(child, "[ptr]", null, "0x\\p{XDigit}+ \"foo\"", true);
      }
      else {
        assertVariable(child, "item", null, "\"foo\"", true);
      }
    }
    else {
      assertEmpty(children);
    }
  }

  protected String getMyClassPtrTypePattern() {
    // The quoted type plus an optional const suffix. It is protected, so subclasses can replace
    // the pattern for drivers that spell the this type differently.
    return Pattern.quote("MyClass *") + "(const)?";
  }

  @Test
  public void testThisPtr() throws Exception {
    // The values filter is switched on so XLocalVariablesFilter decides which locals, including
    // this, appear.
    CidrDebuggerSettings.getInstance().setValuesFilterEnabled(true);
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MYCLASS_FUNC);
    startDebugSessionAndWaitForPause("memfunc");

    // XLocalVariablesFilter is applied
    List<XValue> vars = collectVars(0);
    final XValue thisValue = findVar(vars, "this");
    assertVariableTypeMatches(thisValue, "this", getMyClassPtrTypePattern());
    assertVariables(collectChildren(thisValue), "", "", "", "");
  }

  @Test
  public void testThisPtrInInlineFunc() throws Exception {
    CidrDebuggerSettings.getInstance().setValuesFilterEnabled(true);
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MYCLASS_INLINE_FUNC);
    final var state = startDebugSessionAndWaitForPause("inlinememfunc");
    // step in and out to get onto a real frame
    if (isMSVCRuntime()) {
      getSession().stepInto();
      waitForEvent(state, RESUMED);
      waitForEvent(state, PAUSED);
      getSession().stepOut();
      waitForEvent(state, RESUMED);
      waitForEvent(state, PAUSED);
    }

    // XLocalVariablesFilter is applied
    List<XValue> vars = collectVars(0);
    final XValue thisValue = findVar(vars, "this");
    assertVariableTypeMatches(thisValue, "this", getMyClassPtrTypePattern());
    assertVariables(collectChildren(thisValue), "", "", "", "");
  }

  @Test
  public void testExceptionDuringVariableCalculation() throws Exception {
    CidrDebuggingUtilKt
      .toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_VALUES_FOR_ERROR_CHECKS);
    startDebugSessionAndWaitForPause("values_for_error_checks");

    List<XValue> vars = collectVars(0);

    XValue var = findVar(vars, "intVar1");
    // throwOn makes the value throw at the named stage. The expected messages show that true
    // produces "user exception" and false "Execution exception". Failures in the icon or
    // has-children stage keep the value and add an error child; failures in the type or value
    // stage turn the value into the error.
    throwOn(var, CidrPhysicalValue.THROW_ON_ICON, true);
    doAssertError(var, false, true, false);

    var = findVar(vars, "structVar1");
    throwOn(var, CidrPhysicalValue.THROW_ON_ICON, true);
    doAssertError(var, false, true, true);

    var = findVar(vars, "intVar2");
    throwOn(var, CidrPhysicalValue.THROW_ON_HAS_CHILDREN, true);
    doAssertError(var, false, true, false);

    var = findVar(vars, "structVar2");
    throwOn(var, CidrPhysicalValue.THROW_ON_HAS_CHILDREN, true);
    doAssertError(var, false, true, true);

    var = findVar(vars, "intVar3");
    throwOn(var, CidrPhysicalValue.THROW_ON_ICON, true);
    throwOn(var, CidrPhysicalValue.THROW_ON_HAS_CHILDREN, true);
    doAssertError(var, false, true, false);

    var = findVar(vars, "structVar3");
    throwOn(var, CidrPhysicalValue.THROW_ON_ICON, true);
    throwOn(var, CidrPhysicalValue.THROW_ON_HAS_CHILDREN, true);
    doAssertError(var, false, true, true);

    var = findVar(vars, "intVar4");
    throwOn(var, CidrPhysicalValue.THROW_ON_TYPE, true);
    doAssertError(var, true, false, false);

    var = findVar(vars, "structVar4");
    throwOn(var, CidrPhysicalValue.THROW_ON_TYPE, true);
    doAssertError(var, true, false, true);

    var = findVar(vars, "intVar5");
    throwOn(var, CidrPhysicalValue.THROW_ON_VALUE, true);
    doAssertError(var, true, false, false);

    var = findVar(vars, "structVar5");
    throwOn(var, CidrPhysicalValue.THROW_ON_VALUE, true);
    doAssertError(var, true, false, true);

    var = findVar(vars, "intVar6");
    throwOn(var, CidrPhysicalValue.THROW_ON_ICON, true);
    throwOn(var, CidrPhysicalValue.THROW_ON_TYPE, true);
    doAssertError(var, true, false, false);

    var = findVar(vars, "structVar6");
    throwOn(var, CidrPhysicalValue.THROW_ON_ICON, true);
    throwOn(var, CidrPhysicalValue.THROW_ON_TYPE, true);
    doAssertError(var, true, false, true);

    var = findVar(vars, "intVar7");
    // A failure with the false flag is expected to surface as an error value with "Execution
    // exception", even when only the icon stage throws.
    throwOn(var, CidrPhysicalValue.THROW_ON_ICON, false);
    doAssertError(var, true, false, false, "Execution exception");

    var = findVar(vars, "structVar7");
    throwOn(var, CidrPhysicalValue.THROW_ON_ICON, false);
    doAssertError(var, true, false, true, "Execution exception");

    var = findVar(vars, "intVar8");
    throwOn(var, CidrPhysicalValue.THROW_ON_VALUE, false);
    doAssertError(var, true, false, false, "Execution exception");

    var = findVar(vars, "structVar8");
    throwOn(var, CidrPhysicalValue.THROW_ON_VALUE, false);
    doAssertError(var, true, false, true, "Execution exception");
  }

  @Test
  public void testExceptionDuringVariableChildrenCalculation() throws Exception {
    CidrDebuggingUtilKt
      .toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_VALUES_FOR_ERROR_CHECKS);
    startDebugSessionAndWaitForPause("values_for_error_checks");

    List<XValue> vars = collectVars(0);


    XValue var = findVar(vars, "structVar1");
    throwOn(var, CidrPhysicalValue.THROW_ON_CHILDREN, true);
    // A failure while computing children leaves the value normal and replaces the struct's fields
    // with one error child. Arguments: no error icon, no error value, one error child, no normal
    // children, struct.
    doAssertError(var, false, false, true, false, true, "user exception");

    var = findVar(vars, "structVar2");
    throwOn(var, CidrPhysicalValue.THROW_ON_ICON, true);
    throwOn(var, CidrPhysicalValue.THROW_ON_CHILDREN, true);
    // When two stages fail, two error children are expected, one per message, in the order given.
    doAssertError(var, true, false, true, false, true, "user exception", "user exception");

    var = findVar(vars, "structVar3");
    throwOn(var, CidrPhysicalValue.THROW_ON_HAS_CHILDREN, true);
    throwOn(var, CidrPhysicalValue.THROW_ON_CHILDREN, true);
    doAssertError(var, true, false, true, false, true, "user exception", "user exception");

    var = findVar(vars, "structVar4");
    throwOn(var, CidrPhysicalValue.THROW_ON_VALUE, true);
    throwOn(var, CidrPhysicalValue.THROW_ON_CHILDREN, true);
    // A value failure plus a children failure gives both an error value and an error child with a
    // single message.
    doAssertError(var, true, true, true, false, true, "user exception");

    var = findVar(vars, "structVar5");
    throwOn(var, CidrPhysicalValue.THROW_ON_CHILDREN, false);
    doAssertError(var, false, false, true, false, true, "Execution exception");
  }

  @Test
  public void testMutedVariables() throws Exception {
    // Muting is switched on for the whole test and switched off in the finally block.
    CidrDebuggerSettings.getInstance().setMuteVariables(true);
    try {
      CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MYCLASS_CTOR);
      startDebugSessionAndWaitForPause("memfunc");

      List<XValue> vars = collectVars(0);
      {
        XValue var = findVar(vars, "this");
        // The this struct is expected to stay muted whether or not its data and value stages
        // throw. A muted value shows the muted icon and reports no children.
        throwOn(var, CidrPhysicalValue.THROW_ON_VAR_DATA, true);
        throwOn(var, CidrPhysicalValue.THROW_ON_VALUE, true);
        doAssertMutedValue(var, true);
      }
      {
        XValue var = findVar(vars, "this");
        throwOn(var, CidrPhysicalValue.THROW_ON_VAR_DATA, false);
        throwOn(var, CidrPhysicalValue.THROW_ON_VALUE, false);
        doAssertMutedValue(var, true);
      }
      {
        // The int ii must be muted in the same way; only the expected type pattern differs from
        // the struct case.
        XValue var = findVar(vars, "ii");
        throwOn(var, CidrPhysicalValue.THROW_ON_VAR_DATA, true);
        throwOn(var, CidrPhysicalValue.THROW_ON_VALUE, true);
        doAssertMutedValue(var, false);
      }
      {
        XValue var = findVar(vars, "ii");
        throwOn(var, CidrPhysicalValue.THROW_ON_VAR_DATA, false);
        throwOn(var, CidrPhysicalValue.THROW_ON_VALUE, false);
        doAssertMutedValue(var, false);
      }
    }
    finally {
      CidrDebuggerSettings.getInstance().setMuteVariables(false);
    }
  }

  @Test
  public void testMutedVariableLoading() throws Exception {
    CidrDebuggerSettings.getInstance().setMuteVariables(true);
    disposeOnTearDown(() -> CidrDebuggerSettings.getInstance().setMuteVariables(false));
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MYCLASS_CTOR);
    startDebugSessionAndWaitForPause("memfunc");

    List<XValue> vars = collectVars(0);
    XValue mutedVar = findVar(vars, "this");
    // XTestValueNodeImpl needs a real debugger tree, so a variables view is created for the
    // session and disposed on the EDT with the test root disposable.
    XVariablesView view = new XVariablesView(getSession());
    CidrDebuggingUtilKt.disposeOnEdt(getTestRootDisposable(), view);
    XTestValueNodeImpl node = new XTestValueNodeImpl(view.getTree(), mutedVar);
    // initWait arms the node before the presentation is requested, so the following waitFor blocks
    // until that presentation arrives.
    node.initWait();

    mutedVar.computePresentation(node, XValuePlace.TREE);
    node.waitFor(TIMEOUT);

    XValuePresentation presentation = node.getValuePresentation();
    String mutedVarValue = XValuePresentationUtil.computeValueText(presentation);
    assertTrue("Muted variable should have an empty value", mutedVarValue.isEmpty());

    // The node is armed again before loading, and the full-value evaluation starts on the EDT
    // through invokeLater. The headless callback feeds the loaded value back into the node, so
    // after the wait its presentation must be non-empty.
    node.initWait();
    ApplicationManager.getApplication().invokeLater(() -> {
      node.getFullValueEvaluator().startEvaluation(new HeadlessValueEvaluationCallback(node));
    });
    node.waitFor(TIMEOUT);
    XValuePresentation newPresentation = node.getValuePresentation();
    String loadedValue = XValuePresentationUtil.computeValueText(newPresentation);
    assertFalse("Muted variable is not loaded", loadedValue.isEmpty());
  }

  @Test
  public void testOutOfScopeVariables() throws Exception {
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_VALUES_BEGIN);
    startDebugSessionAndWaitForPause("values");

    List<XValue> vars = collectVars(0);
    // The breakpoint is at the start of the values function, so no variable is in scope yet and
    // frame 0 must list none.
    assertEmpty(vars);
  }

  @Test
  public void testUnknownVariablesInRangeLoop() throws Exception {
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_RANGE_LOOP);
    startDebugSessionAndWaitForPause("range_loop");

    List<XValue> vars = collectVars(0);
    // Only named values take part; unnamed entries are dropped by the instanceof filter before the
    // names are collected.
    Set<String> varNames = vars.stream().filter(it -> it instanceof XNamedValue).map(it -> ((XNamedValue)it).getName()).collect(Collectors.toSet());
    // compiler-generated range loop variables must not be shown
    assertDoesntContain(varNames, "__for_range", "__for_begin", "__for_end");
  }

  @Test
  public void testAnonymousStructUnion() throws Exception {
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_ANONYMOUS_STRUCT_UNION);
    startDebugSessionAndWaitForPause("anonymous_struct_union");
    List<XValue> vars = collectVars(0);

    XValue anonUnion = findVar(vars, "anonUnion");
    // getOnlyItem returns null unless there is exactly one child, so the assertNotNull below also
    // enforces that the union exposes a single field.
    XValue anonUnionField =
      ContainerUtil.getOnlyItem(collectChildren(anonUnion));
    assertNotNull(anonUnionField);
    assertEquals("", ((XNamedValue)anonUnionField).getName());
    List<XValue> anonUnionChildren = collectChildren(anonUnionField);
    assertVariable(anonUnionChildren, "", null, null);
    assertVariable(anonUnionChildren, "array", null, null);
    XValue anonStruct = findVar(vars, "anonStruct");
    final List<XValue> anonStructChildren;
    // Under LLDB with MSVC the anonymous struct's fields appear directly as children. Elsewhere
    // there is one intermediate unnamed field to step through first.
    if (myBackend == DebuggerDriverKind.LLDB && isMSVCRuntime()) {
      anonStructChildren = collectChildren(anonStruct);
    }
    else {
      XValue anonStructField = ContainerUtil.getOnlyItem(collectChildren(anonStruct));
      assertEquals("", ((XNamedValue)anonStructField).getName());
      assertNotNull(anonStructField);
      anonStructChildren = collectChildren(anonStructField);
    }
    assertVariable(anonStructChildren, "", null, null);
    assertVariable(anonStructChildren, "", null, null);
  }

  @Test
  public void testIstreamNullPtr() throws Exception {
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_ISTREAM_NULL_POINTER);
    startDebugSessionAndWaitForPause("istream_null_ptr");

    final List<XValue> vars = collectVars(0);
    assertVariable(vars, "", null, "NULL");
  }

  @Test
  public void testFrameVariablesInDumbMode() throws Exception {
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_RANGE_LOOP);
    startDebugSessionAndWaitForPause("range_loop");
    // Frame variables are collected while the project is held in dumb mode and must still be
    // non-empty.
    List<XValue> vars = CidrDebuggingUtilKt.runInDumbMode(getProject(), () -> collectVars(0));
    assertNotEmpty(vars);
  }

  private void doAssertMutedValue(XValue var, boolean isStruct) {
    assertVariableTypeMatches(var, null, isStruct ? getMyClassPtrTypePattern() : "int");
    // A muted variable must show the muted icon and report no children.
    assertVariable(var, null, null, "", false, CidrDebuggerIcons.ValueMuted);
  }

  private void doAssertError(XValue var, boolean hasErrorValue, boolean hasErrorChild, boolean struct) {
    // Defaults the expected message to "user exception", which the true flag of throwOn produces.
    doAssertError(var, hasErrorValue, hasErrorChild, struct, "user exception");
  }

  private void doAssertError(XValue var, boolean hasErrorValue, boolean hasErrorChild, boolean struct, String... errors) {
    // Always expects the error icon, and expects normal children exactly when the value is a
    // struct.
    doAssertError(var, true, hasErrorValue, hasErrorChild, struct, struct, errors);
  }

  /**
   * Builds expectations from the flags. An error value must equal the first message and report
   * children if any are expected. Otherwise the ordinary type, MyStruct or int, is expected. The
   * children are then checked as one "error" per message, followed by the two struct fields when
   * normal children are present.
   */
  private void doAssertError(XValue var, boolean hasErrorIcon, boolean hasErrorValue, boolean hasErrorChild,
                             boolean hasNormalChildren, boolean struct, String... errors) {
    if (hasErrorValue) {
      assertVariable(var, null, null, errors[0], hasNormalChildren || hasErrorChild, hasErrorIcon ? XDebuggerUIConstants.ERROR_MESSAGE_ICON : null);
    }
    else {
      // The ordinary struct value depends on Natvis; a plain int is expected to read 0.
      String value = struct ? isLLDBNatvisEnabled() ? "" : "" :
                     "0";
      assertVariable(var, null, struct ? "MyStruct" : "int", value, hasErrorChild, hasErrorIcon ? XDebuggerUIConstants.ERROR_MESSAGE_ICON : null);
    }
    List<String> expectedChildren = new ArrayList<>();
    if (hasErrorChild) {
      for (String ignored : errors) {
        expectedChildren.add("error");
      }
    }
    if (hasNormalChildren && struct) {
      expectedChildren.addAll(Arrays.asList("", ""));
    }
    List<XValue> children = collectChildren(var);
    assertVariables(children, ArrayUtilRt.toStringArray(expectedChildren));
    if (hasErrorChild) {
      int i = 0;
      // Error children come first, and each is matched by position to its message, with the error
      // icon and no children.
      for (String each : errors) {
        assertVariable(children.get(i++), "error", null, each, false, XDebuggerUIConstants.ERROR_MESSAGE_ICON);
      }
    }
  }

  @Test
  public void testFullValueEvaluatorForEmptyValues() throws Exception {
    // Needs emptyCArray, which exists only off MSVC.
    Assume.assumeTrue(hasZeroLengthArrays());
    // A no-op evaluator is registered through the provider extension point, scoped to the test
    // root disposable. The node for the empty array must carry this same instance, so empty values
    // still get a provider's evaluator.
    XFullValueEvaluator fullValueEvaluator = new XFullValueEvaluator() {
      @Override
      public void startEvaluation(@NotNull XFullValueEvaluationCallback callback) {
      }
    };
    CidrFullValueEvaluatorProvider.Companion.getEP_NAME().getPoint().registerExtension(new CidrFullValueEvaluatorProvider() {
      @NotNull
      @Override
      public XFullValueEvaluator getFullValueEvaluator(@NotNull EvaluationContext evaluationContext, @NotNull CidrValue value) {
        return fullValueEvaluator;
      }
    }, getTestRootDisposable());

    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_ARRAYS);
    startDebugSessionAndWaitForPause("arrays");

    List<XValue> vars = collectVars(0);
    XValue emptyArray = findVar(vars, "emptyCArray");
    XTestValueNode node = computePresentation(emptyArray);
    assertEquals(fullValueEvaluator, node.myFullValueEvaluator);
  }

  @Test
  public void testFullValueEvaluatorIsNotCalledDuringChildrenComputation() throws Exception {
    // Records whether the evaluator is ever started. isShowValuePopup is false so the evaluator
    // does not ask for a popup.
    AtomicBoolean evaluatorIsCalled = new AtomicBoolean(false);

    XFullValueEvaluator fullValueEvaluator = new XFullValueEvaluator() {
      @Override
      public void startEvaluation(@NotNull XFullValueEvaluationCallback callback) {
        evaluatorIsCalled.set(true);
      }

      @Override
      public boolean isShowValuePopup() {
        return false;
      }
    };
    CidrFullValueEvaluatorProvider.Companion.getEP_NAME().getPoint().registerExtension(new CidrFullValueEvaluatorProvider() {
      @NotNull
      @Override
      public XFullValueEvaluator getFullValueEvaluator(@NotNull EvaluationContext evaluationContext, @NotNull CidrValue value) {
        return fullValueEvaluator;
      }
    }, getTestRootDisposable());


    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_STRUCTURE_VALUES);
    startDebugSessionAndWaitForPause("structure_values");

    List<XValue> vars = collectVars(0);
    XValue s = findVar(vars, "structure");

    XVariablesView view = new XVariablesView(getSession());
    CidrDebuggingUtilKt.disposeOnEdt(getTestRootDisposable(), view);
    // Node updates run at once on the calling thread instead of being queued, so anything
    // triggered by computeChildren has already happened when the flag is read.
    class MyXTestValueNodeImpl extends XTestValueNodeImpl {
      MyXTestValueNodeImpl(@NotNull XDebuggerTree tree, @NotNull XValue value) {
        super(tree, value);
      }

      @Override
      public void invokeNodeUpdate(Runnable runnable) {
        // run node updates synchronously
        runnable.run();
      }
    }

    XTestValueNodeImpl node = new MyXTestValueNodeImpl(view.getTree(), s);
    node.initWait();

    s.computePresentation(node, XValuePlace.TREE);
    node.waitFor(TIMEOUT);

    // The evaluator is registered for every value, so any start during children computation would
    // set the flag.
    s.computeChildren(node);
    assertFalse("Children computation shouldn't trigger full value evaluator", evaluatorIsCalled.get());
  }

  @Test
  public void testCopyStringValues() throws Exception {
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_COPY_STRINGS);
    startDebugSessionAndWaitForPause("copy_strings");

    final XVariablesView view = new XVariablesView(getSession());
    CidrDebuggingUtilKt.disposeOnEdt(getTestRootDisposable(), view);

    List<XValue> vars = collectVars(0);
    // copyValue runs the real copy action, so these check the text placed for copying, not the
    // displayed value.
    assertEquals("text", copyValue(view, findVar(vars, "")));
    assertEquals("text", copyValue(view, findVar(vars, "")));
    if (!isMSVCRuntime()) {
      assertEquals("text", copyValue(view, findVar(vars, "")));
    }
    assertEquals("text", copyValue(view, findVar(vars, "")));
    assertEquals("text", copyValue(view, findVar(vars, "")));
    assertEquals(StringUtil.repeat("", 300), copyValue(view, findVar(vars, "")));

    // Values with visualizers are copied in visualizer form; those without are copied as their
    // plain text.
    assertEquals("", copyValue(view, findVar(vars, "noVisEscaping")));
    assertEquals("", copyValue(view, findVar(vars, "visRegular")));
    assertEquals("", copyValue(view, findVar(vars, "")));
    if (!isMSVCRuntime()) {
      assertEquals("", copyValue(view, findVar(vars, "")));
    }
    assertEquals("", copyValue(view, findVar(vars, "")));
    assertEquals("", copyValue(view, findVar(vars, "")));
    assertEquals("" + StringUtil.repeat("", 300) + "\"}",
                 copyValue(view, findVar(vars, "")));

    assertEquals("", copyValue(view, findVar(vars, "visEscaping")));
  }

  @Test
  public void testErrorWithFixPresentation() throws Exception {
    // Only LLDB is exercised; any other backend returns at once and the test passes.
    if (myBackend != DebuggerDriverKind.LLDB) {
      return;
    }
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_MYCLASS_FUNC);
    startDebugSessionAndWaitForPause("memfunc");

    // The expression must evaluate to an error-with-fix value, and its presentation text must end
    // with the suggested fix "s.i".
    Pair<XValue, String> val = myDebuggingFixture.evaluate("");
    assertInstanceOf(val.first, CidrErrorWithFixValue.class);

    CidrErrorWithFixValue errorWithFix = (CidrErrorWithFixValue)val.first;
    XTestValueNode errorWithFixPresentation = computePresentation(errorWithFix);
    assertTrue("Text:\n" + errorWithFixPresentation.myValue + "\ndoesnt ends with the suggested fix",
               errorWithFixPresentation.myValue.endsWith("suggested fix: s.i"));
  }

  @Test
  public void testLargeStructPointer() throws Exception {
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_LARGE_STRUCT);
    startDebugSessionAndWaitForPause("large_struct");

    List<XValue> vars = collectVars(0);
    // a pointer to a large struct must be calculated without running out of memory
    assertVariableValueMatches(vars, "ptr", "0x\\p{XDigit}+| \\{data=.*\\}");
  }

  /**
   * Returns false here, so every pretty printer test below is skipped through Assume unless a
   * subclass returns true. It is called after the pause, while the debugger is running.
   */
  public boolean installMyStructPrettyPrinter() {
    return false;
  }

  /**
   * Collects frame 0 again on each call, so values read after earlier changes are fresh. The value
   * must match the pattern and have children, and the two children must hold 1 and 2 in that
   * order.
   */
  private void checkMyStructValue(@NotNull String varName, @NotNull String expectedType, @NotNull @RegExp String valuePattern) {
    XValue ptr = findVar(collectVars(0), varName);
    assertVariableValueMatches(ptr, varName, expectedType, valuePattern, true);
    final List<XValue> children = collectChildren(ptr);
    assertSize(2, children);
    assertVariableValue(children.get(0), "", "1");
    assertVariableValue(children.get(1), "", "2");
  }

  @RegExp
  private static final String MY_STRUCT_VALUE_PATTERN = Pattern.quote("(1, 2)");

  @Test
  public void testPrettyPrinter() throws Exception {
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_PRETTY_PRINTER);
    startDebugSessionAndWaitForPause("pretty_printer");
    Assume.assumeTrue(installMyStructPrettyPrinter());
    checkMyStructValue("", "MyStruct", MY_STRUCT_VALUE_PATTERN);
  }

  @Test
  public void testPrettyPrinterRef() throws Exception {
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_PRETTY_PRINTER_REF);
    startDebugSessionAndWaitForPause("pretty_printer_ref");
    Assume.assumeTrue(installMyStructPrettyPrinter());
    checkMyStructValue("ref", "MyStruct &", MY_STRUCT_VALUE_PATTERN);
    checkMyStructValue("const_ref", "const MyStruct &", MY_STRUCT_VALUE_PATTERN);
  }

  @Test
  public void testPrettyPrinterPtr() throws Exception {
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_PRETTY_PRINTER_PTR);
    startDebugSessionAndWaitForPause("pretty_printer_ptr");
    Assume.assumeTrue(installMyStructPrettyPrinter());
    // Pointer summaries may or may not carry an address before the struct summary.
    checkMyStructValue("ptr", "MyStruct *", "(0x\\p{XDigit}+ )?" + MY_STRUCT_VALUE_PATTERN);
    checkMyStructValue("const_ptr", "const MyStruct *", "(0x\\p{XDigit}+ )?" + MY_STRUCT_VALUE_PATTERN);
  }

  @Test
  public void testPrettyPrinterTypedef() throws Exception {
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_PRETTY_PRINTER_TYPEDEF);
    startDebugSessionAndWaitForPause("pretty_printer_typedef");
    Assume.assumeTrue(installMyStructPrettyPrinter());
    checkMyStructValue("", "MyStructTypedef1", MY_STRUCT_VALUE_PATTERN);
    // The second typedef is expected to have its own summary, "typedef value", instead of the
    // struct's.
    checkMyStructValue("", "MyStructTypedef2", Pattern.quote("typedef value"));
  }

  @Test
  public void testNumberFormatIsPreservedDuringStepping() throws Exception {
    // The number-format choices made below are kept by CidrPresentationManager beyond this
    // variable, so they are reset at teardown.
    disposeOnTearDown(() -> CidrPresentationManager.resetGlobalSettings());

    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NUMBER_FORMATS_32BIT_1);
    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NUMBER_FORMATS_32BIT_2);
    var state = startDebugSessionAndWaitForPause("number_formats");

    CidrValue a = findFrameVar("");
    assertViewAsActionIsApplicable(a);
    // The chosen format must outlive the pause. After resuming to the second breakpoint the
    // variable is looked up again and must still render in hex.
    setPresentation(a, CidrNumberPadding.NONE, CidrNumberFormat.HEX);
    assertVarValue(a, "");
    resumeUntilNextBreakpoint(getSession(), state);
    a = findFrameVar("");
    assertVarValue(a, "");
  }

  @Test
  public void testNumberFormatIsPreservedOnFunctionReentry() throws Exception {
    disposeOnTearDown(() -> CidrPresentationManager.resetGlobalSettings());

    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NUMBER_FORMATS_32BIT_1);
    var state = startDebugSessionAndWaitForPause("number_formats");

    CidrValue a = findFrameVar("");
    // Only one breakpoint is set, so resuming stops at it again on the next call of the function,
    // and the format must still apply to the new frame's variable.
    setPresentation(a, CidrNumberPadding.NONE, CidrNumberFormat.HEX);
    assertVarValue(a, "");
    resumeUntilNextBreakpoint(getSession(), state);
    a = findFrameVar("");
    assertVarValue(a, "");
  }

  @Test
  public void testNumberFormatsInt8() throws Exception {
    disposeOnTearDown(() -> CidrPresentationManager.resetGlobalSettings());

    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NUMBER_FORMATS_8BIT);
    startDebugSessionAndWaitForPause("number_formats");

    CidrValue a = findFrameVar("");
    assertViewAsActionIsApplicable(a);
    setPresentation(a, CidrNumberPadding.NONE, CidrNumberFormat.HEX);
    assertVarValue(a, "");
    // Switching again replaces the format, so the same value is then shown only in binary.
    setPresentation(a, CidrNumberPadding.NONE, CidrNumberFormat.BIN);
    assertVarValue(a, "");
  }


  @Test
  public void testNumberFormatsInt32() throws Exception {
    disposeOnTearDown(() -> CidrPresentationManager.resetGlobalSettings());
    // Custom formats are added and removed on the manager directly. Each one is appended to the
    // shown list in the order added.
    final CidrPresentationManager pm = CidrPresentationManager.getInstance(getProject());

    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NUMBER_FORMATS_32BIT_1);
    startDebugSessionAndWaitForPause("number_formats");

    CidrValue a = findFrameVar("");
    assertVarValue(a, "1");
    // Custom views
    assertViewAsActionIsApplicable(a);
    pm.addCustomFormat(a, CidrNumberFormat.HEX);
    assertVarValue(a, "");
    pm.addCustomFormat(a, CidrNumberFormat.DEC);
    // For value 1, adding hex, dec, oct and bin in turn yields "hex: 0x01, dec: 1, oct: 01, bin:
    // 0b00000001". Removing them in the same order shrinks the list from the front until the plain
    // "1" is back.
    assertVarValue(a, "hex: 0x01, dec: 1");
    pm.addCustomFormat(a, CidrNumberFormat.OCT);
    assertVarValue(a, "hex: 0x01, dec: 1, oct: 01");
    pm.addCustomFormat(a, CidrNumberFormat.BIN);
    assertVarValue(a, "hex: 0x01, dec: 1, oct: 01, bin: 0b00000001");
    pm.removeCustomFormat(a, CidrNumberFormat.HEX);
    assertVarValue(a, "dec: 1, oct: 01, bin: 0b00000001");
    pm.removeCustomFormat(a, CidrNumberFormat.DEC);
    assertVarValue(a, "");
    pm.removeCustomFormat(a, CidrNumberFormat.OCT);
    assertVarValue(a, "");
    pm.removeCustomFormat(a, CidrNumberFormat.BIN);
    assertVarValue(a, "1");
    CidrValue b = findFrameVar("");
    assertViewAsActionIsApplicable(b);
    setPresentation(b, CidrNumberPadding.NONE, CidrNumberFormat.HEX);
    assertVarValue(b, "");
    setPresentation(b, CidrNumberPadding.NONE, CidrNumberFormat.DEC);
    // b holds -1, so its decimal view is "-1".
    assertVarValue(b, "-1");
    setPresentation(b, CidrNumberPadding.NONE, CidrNumberFormat.OCT);
    assertVarValue(b, "");
    setPresentation(b, CidrNumberPadding.NONE, CidrNumberFormat.BIN);
    assertVarValue(b, "");
    CidrValue c = findFrameVar("");
    assertViewAsActionIsApplicable(c);
    setPresentation(c, CidrNumberPadding.NONE, CidrNumberFormat.HEX);
    assertVarValue(c, "");
    CidrValue d = findFrameVar("");
    assertViewAsActionIsApplicable(d);
    setPresentation(d, CidrNumberPadding.NONE, CidrNumberFormat.HEX);
    assertVarValue(d, "");
  }

  @Test
  public void testNumberFormatChar() throws Exception {
    disposeOnTearDown(() -> CidrPresentationManager.resetGlobalSettings());

    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NUMBER_FORMATS_CHAR);
    startDebugSessionAndWaitForPause("number_formats");

    CidrValue a = findFrameVar("");
    assertViewAsActionIsApplicable(a);
    setPresentation(a, CidrNumberPadding.NONE, CidrNumberFormat.HEX);
    assertVarValue(a, "");
    setPresentation(a, CidrNumberPadding.NONE, CidrNumberFormat.DEC);
    // Worked example for value 97: 97 = 1·64 + 4·8 + 1, so its octal form is 0141.
    assertVarValue(a, "97");
    setPresentation(a, CidrNumberPadding.NONE, CidrNumberFormat.OCT);
    assertVarValue(a, "0141");
    setPresentation(a, CidrNumberPadding.NONE, CidrNumberFormat.BIN);
    assertVarValue(a, "");
  }

  @Test
  public void testNumberFormatPadding() throws Exception {
    disposeOnTearDown(() -> CidrPresentationManager.resetGlobalSettings());

    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NUMBER_FORMATS_32BIT_1);
    startDebugSessionAndWaitForPause("number_formats");

    CidrValue a = findFrameVar("");
    // The padding mode changes only some formats: decimal stays 1 and octal 01 under both padding
    // modes.
    setPresentation(a, CidrNumberPadding.PAD_TO_BYTE, CidrNumberFormat.HEX);
    assertVarValue(a, "");
    setPresentation(a, CidrNumberPadding.PAD_TO_BYTE, CidrNumberFormat.DEC);
    assertVarValue(a, "1");
    setPresentation(a, CidrNumberPadding.PAD_TO_BYTE, CidrNumberFormat.OCT);
    assertVarValue(a, "01");
    setPresentation(a, CidrNumberPadding.PAD_TO_BYTE, CidrNumberFormat.BIN);
    assertVarValue(a, "");
    setPresentation(a, CidrNumberPadding.PAD_TO_SIZE, CidrNumberFormat.HEX);
    assertVarValue(a, "");
    setPresentation(a, CidrNumberPadding.PAD_TO_SIZE, CidrNumberFormat.DEC);
    assertVarValue(a, "1");
    setPresentation(a, CidrNumberPadding.PAD_TO_SIZE, CidrNumberFormat.OCT);
    assertVarValue(a, "01");
    setPresentation(a, CidrNumberPadding.PAD_TO_SIZE, CidrNumberFormat.BIN);
    assertVarValue(a, "");
  }

  @Test
  public void testNumberFormatsInt32WithGlobalHexEnabled() throws Exception {
    // With hex on globally and no decimal beside it, a per-variable hex choice must still give the
    // expected text. enableHexGlobally registers its own reset.
    enableHexGlobally(false);
    disposeOnTearDown(() -> CidrPresentationManager.resetGlobalSettings());

    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NUMBER_FORMATS_32BIT_1);
    startDebugSessionAndWaitForPause("number_formats");

    CidrValue a = findFrameVar("");
    assertViewAsActionIsApplicable(a);
    setPresentation(a, CidrNumberPadding.NONE, CidrNumberFormat.HEX);
    assertVarValue(a, "");
  }

  @Test
  public void testNumberFormatsInt32WithGlobalHexDecEnabled() throws Exception {
    // Same as above, but with decimal shown next to hex globally.
    enableHexGlobally(true);
    disposeOnTearDown(() -> CidrPresentationManager.resetGlobalSettings());

    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NUMBER_FORMATS_32BIT_1);
    startDebugSessionAndWaitForPause("number_formats");

    CidrValue a = findFrameVar("");
    assertViewAsActionIsApplicable(a);
    setPresentation(a, CidrNumberPadding.NONE, CidrNumberFormat.HEX);
    assertVarValue(a, "");
  }

  @Test
  public void testNumberFormatsCharWithGlobalHexEnabled() throws Exception {
    enableHexGlobally(false);
    disposeOnTearDown(() -> CidrPresentationManager.resetGlobalSettings());

    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NUMBER_FORMATS_CHAR);
    startDebugSessionAndWaitForPause("number_formats");

    CidrValue a = findFrameVar("");
    assertViewAsActionIsApplicable(a);
    setPresentation(a, CidrNumberPadding.NONE, CidrNumberFormat.HEX);
    assertVarValue(a, "");
  }

  @Test
  public void testNumberFormatsCharWithGlobalHexDecEnabled() throws Exception {
    enableHexGlobally(true);
    disposeOnTearDown(() -> CidrPresentationManager.resetGlobalSettings());

    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_NUMBER_FORMATS_CHAR);
    startDebugSessionAndWaitForPause("number_formats");

    CidrValue a = findFrameVar("");
    assertViewAsActionIsApplicable(a);
    setPresentation(a, CidrNumberPadding.NONE, CidrNumberFormat.HEX);
    assertVarValue(a, "");
  }

  @Test
  public void testFieldsOrder() throws Exception {
    // Sorting is switched on and the old value is restored through Disposer at test disposal, so
    // the field order check runs with sorted values.
    boolean originalSortValues = XDebuggerSettingsManager.getInstance().getDataViewSettings().isSortValues();
    XDebuggerSettingsManager.getInstance().getDataViewSettings().setSortValues(true);
    Disposer.register(getTestRootDisposable(), () -> {
      XDebuggerSettingsManager.getInstance().getDataViewSettings().setSortValues(originalSortValues);
    });

    CidrDebuggingUtilKt.toggleBreakpoint(getProject(), myProjectMarkup.FILE_MAIN, myProjectMarkup.LINE_FIELDS_ORDER);
    startDebugSessionAndWaitForPause("fields_order");

    CidrValue s = findFrameVar("");

    // The latch is released on the first addChildren batch. await has no timeout, so the test
    // waits as long as children take to arrive.
    final CountDownLatch latch = new CountDownLatch(1);
    // This view is built on the proxy form of the session from XDebuggerEntityConverter, unlike
    // the other views, which take the session directly.
    XVariablesView view = new XVariablesView(XDebuggerEntityConverter.asProxy(getSession()));
    CidrDebuggingUtilKt.disposeOnEdt(getTestRootDisposable(), view);
    class XTestNode extends XTestValueNodeImpl {
      XTestNode(@NotNull XDebuggerTree tree, @NotNull XValue value) {
        super(tree, value);
      }

      @Override
      public void invokeNodeUpdate(Runnable runnable) {
        runnable.run();
      }

      @Override
      public void addChildren(@NotNull XValueChildrenList children, boolean last) {
        super.addChildren(children, last);
        latch.countDown();
      }
    }
    XTestValueNodeImpl node = new XTestNode(view.getTree(), s);
    s.computeChildren(node);
    latch.await();

    List<? extends TreeNode> children = node.getChildren();
    // Child names are read from the tree nodes; assertContainsOrdered requires the listed names to
    // appear in this relative order.
    List<String> names = ContainerUtil.map(children, treeNode -> ((XValueNodeImpl)treeNode).getName());
    assertContainsOrdered(names, "", "", "");
  }

  @NotNull
  private CidrValue findFrameVar(@NotNull String name) {
    XValue result = findVar(collectVars(0), name);
    assertNotNull(result);
    assertInstanceOf(result, CidrValue.class);
    return (CidrValue)result;
  }

  private static void assertVarValue(@NotNull XValue var, @Nullable String value) {
    XDebuggerAssertions.assertVariableValue(var, null, value);
  }

  /**
   * Replaces the value's settings wholesale: the old settings passed to the lambda are ignored,
   * and the new set holds exactly one format.
   */
  private void setPresentation(@NotNull CidrValue value, @NotNull CidrNumberPadding padding, @NotNull CidrNumberFormat format) {
    CidrValuePresentationSettings settings = new CidrValuePresentationSettings(padding, Set.of(format));
    CidrPresentationManager.getInstance(getProject()).updatePresentationSettings(value, old -> settings);
  }

  /**
   * Computes the value's presentation with null as the expected value, then requires the View As
   * actions to accept the value.
   */
  private static void assertViewAsActionIsApplicable(@NotNull XValue value) {
    assertVariableValue(value, null, null);
    assertTrue(CidrViewAsActionsKt.isApplicable(value));
  }

  /**
   * Turns hex on and sets whether decimal is shown beside it. Teardown resets to hex off and
   * secondary on, not to the values found before.
   */
  private void enableHexGlobally(boolean showDec) {
    CidrDebuggerSettings.getInstance().setHexFormattingEnabled(true);
    CidrDebuggerSettings.getInstance().setHexAsSecondaryFormattingEnabled(showDec);
    disposeOnTearDown(() -> {
      CidrDebuggerSettings.getInstance().setHexFormattingEnabled(false);
      CidrDebuggerSettings.getInstance().setHexAsSecondaryFormattingEnabled(true);
    });
  }

  /**
   * The presentation is computed on the EDT and awaited. The copy action then runs on the EDT with
   * a data context holding the node as the selection, the tree and the project. Its handle
   * override captures the text instead of copying it elsewhere.
   */
  @NotNull
  private static String copyValue(@NotNull XVariablesView view, @NotNull XValue value) throws Exception {
    XTestValueNodeImpl node = new XTestValueNodeImpl(view.getTree(), value);
    node.initWait();

    ApplicationManager.getApplication().invokeLater(() -> {
      value.computePresentation(node, XValuePlace.TREE);
    });
    node.waitFor(TIMEOUT);

    final AtomicReference<String> copiedText = new AtomicReference<>();
    // The single permit is taken at once, so the second acquire blocks until handle releases it.
    // That acquire has no timeout, so it waits until the action reports text.
    final Semaphore semaphore = new Semaphore(1);
    semaphore.acquire();
    ApplicationManager.getApplication().invokeLater(() -> {
      DataContext dataContext = SimpleDataContext.builder()
        .add(XDebuggerTree.SELECTED_NODES, List.of(node))
        .add(XDebuggerTree.XDEBUGGER_TREE_KEY, view.getTree())
        .add(CommonDataKeys.PROJECT, view.getTree().getProject())
        .build();
      AnActionEvent event = AnActionEvent.createEvent(dataContext, null, "", ActionUiKind.NONE, null);
      new XCopyValueAction() {
        @Override
        protected void handle(Project project, String value) {
          copiedText.set(value);
          semaphore.release();
        }
      }.actionPerformed(event);
    });
    semaphore.acquire();
    return copiedText.get();
  }
}
