package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.CidrDebugProjectMarkup;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrProjectMarkup;
import com.jetbrains.cidr.CidrTestProjectDescription;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.backend.LLValueData;

import org.jetbrains.annotations.NotNull;

/**
 * The base of the driver tests of one debugger, on the debug test project. The hooks say how that debugger presents
 * what the tests compare.
 */
public abstract class CidrDebuggerDriverTestCase<
  PROJECT_FIXTURE extends CidrProjectFixture<?>,
  EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
  DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>>
  extends CidrDebuggerTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE, CidrProjectMarkup> {

  /**
   * The backend chooses the debugger. The target is what gets built and run.
   */
  public CidrDebuggerDriverTestCase(@NotNull DebuggerDriverKind backend, @NotNull String targetName, @NotNull String fixtureProjectFileRelativePath) {
    // The path goes unchanged into the test project description.
    super(backend, targetName, new CidrTestProjectDescription(fixtureProjectFileRelativePath));
  }

  @Override
  @NotNull
  protected CidrProjectMarkup createProjectMarkup(@NotNull VirtualFile projectDir) {
    // The debug project markup, over the opened project's folder.
    return new CidrDebugProjectMarkup(projectDir);
  }

  /** The program's argv[0] as the debugger shows it. */
  protected abstract String getExpectedArgvAppName() throws Exception;

  /** A C string value as the debugger presents it. */
  @NotNull
  protected abstract String getFormattedCStrValuePresentation(@NotNull String value);

  /**
   * Compares the expected text with a string value as this debugger reports it.
   */
  protected abstract void assertEqualsStringValue(String expected, LLValueData valueData);

  /**
   * Compares the expected text with a char value as this debugger reports it.
   */
  protected abstract void assertEqualsCharValue(String expected, LLValueData valueData);

  /** Sets a driver command-line configurator that keeps the debugger from starting. */
  protected abstract void breakDriverCommandLine();

  /** Checks the event of a program that wrote to address 0x2. */
  public abstract void assertSystemException(@NotNull CidrDebuggingFixture.DriverEvent event);
}
