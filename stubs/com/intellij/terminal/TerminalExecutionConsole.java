// Stand-in for the host IDE's class; holds only the members this project calls.
// A console that shows a process in a terminal; the stand-in keeps its text as any console does.
package com.intellij.terminal;

import com.intellij.execution.impl.ConsoleViewImpl;

public class TerminalExecutionConsole extends ConsoleViewImpl {
  public JBTerminalWidget getTerminalWidget() {
    return this::getText;
  }
}
