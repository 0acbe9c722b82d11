package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.util.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Runs a stepping script against a session. The script is a list of steps separated by blank lines: a step's first line
 * is a command, stepInto, stepOver, stepOut or end, and the lines after it are the stack expected once the command is
 * done, as {@link DSLDebuggerCommands#getStack()} gives it. The end command has no stack.
 */
public final class DSLDebuggerStacktraceVerifier {
  public static void verifyStepping(@NotNull DSLDebuggerCommands commands, @NotNull File script) throws Exception {
    // Stripping first keeps leading and trailing blank lines from making an empty step; separating
    // lines may hold whitespace only. An empty script still yields one empty step and fails as an
    // unknown command ''.
    for (String step : loadScript(script).strip().split("\n\\s*\n")) {
      String[] lines = step.split("\n", 2);
      switch (lines[0].strip()) {
        case "stepInto" -> commands.stepInto();
        case "stepOver" -> commands.stepOver();
        case "stepOut" -> commands.stepOut();
        case "end" -> {
          commands.end();
          // Skips the stack comparison: end has no stack.
          continue;
        }
        default -> fail("Unknown command '" + lines[0] + "' in " + script);
      }
      assertEquals("Stack after " + lines[0].strip() + " in " + script,
                   lines.length > 1 ? lines[1].strip() : "", commands.getStack());
    }
  }

  @NotNull
  private static String loadScript(@NotNull File script) throws IOException {
    // Line ends are normalized so that the splits on "\n" also work on scripts saved with CRLF.
    return FileUtil.loadFile(script, StandardCharsets.UTF_8).replace("\r\n", "\n");
  }
}
