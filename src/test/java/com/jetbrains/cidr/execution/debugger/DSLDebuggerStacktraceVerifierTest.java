/*
 * Checks the stepping-script verifier against a recording command object. The script gives a
 * command, the stack expected after it one frame per line, then a blank line. The verifier runs
 * each command, takes the stack from getStack and compares, failing with an assertion that names
 * the command on a mismatch or an unknown command.
 */
package com.jetbrains.cidr.execution.debugger;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

public class DSLDebuggerStacktraceVerifierTest {
  /** Steps through given stacks, one per step command, and records the commands. */
  private static final class Commands implements DSLDebuggerCommands {
    /**
     * Names of the commands called, in order.
     */
    final List<String> done = new ArrayList<>();
    private final List<String> myStacks;

    Commands(String... stacks) {
      myStacks = new ArrayList<>(List.of(stacks));
    }

    @Override
    public void stepInto() {
      done.add("stepInto");
    }

    @Override
    public void stepOut() {
      done.add("stepOut");
    }

    @Override
    public void stepOver() {
      done.add("stepOver");
    }

    @Override
    public void end() {
      done.add("end");
    }

    @Override
    public @NotNull String getStack() {
      // Hands out the given stacks front first, one per call; a call after they are used up
      // throws.
      return myStacks.remove(0);
    }
  }

  private static File script(String text) throws Exception {
    // Deleted when the JVM exits.
    File script = Files.createTempFile("steps", ".txt").toFile();
    script.deleteOnExit();
    Files.writeString(script.toPath(), text);
    return script;
  }

  @Test
  public void runsTheCommandsAndComparesTheStackAfterEach() throws Exception {
    // After stepInto the stack is sourceless over main, after stepOut just main; the script
    // expects the same, and end reads no stack, as both stacks are used up by then.
    Commands commands = new Commands("sourceless\nmain", "main");
    DSLDebuggerStacktraceVerifier.verifyStepping(commands, script("stepInto\nsourceless\nmain\n\nstepOut\nmain\n\nend\n"));
    assertThat(commands.done).containsExactly("stepInto", "stepOut", "end");
  }

  @Test
  public void failsOnAnotherStackOrAnUnknownCommand() throws Exception {
    // stepOver yields main, but the script expects sourceless then main, so the mismatch is
    // reported with the command name.
    assertThatThrownBy(() -> DSLDebuggerStacktraceVerifier.verifyStepping(new Commands("main"), script("stepOver\nsourceless\nmain\n")))
      .isInstanceOf(AssertionError.class).hasMessageContaining("Stack after stepOver");
    // No stacks are given, so the expected unknown-command error shows the command is rejected
    // before any stack is read.
    assertThatThrownBy(() -> DSLDebuggerStacktraceVerifier.verifyStepping(new Commands(), script("jump\nmain\n")))
      .isInstanceOf(AssertionError.class).hasMessageContaining("Unknown command 'jump'");
  }
}
