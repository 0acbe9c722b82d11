// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in keeps no undo history, so a command is its action run at once.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;

public class CommandProcessor {
  private static final CommandProcessor INSTANCE = new CommandProcessor();

  public static CommandProcessor getInstance() {
    return INSTANCE;
  }

  public void executeCommand(Project project, Runnable command, String name, Object groupId) {
    command.run();
  }
}
