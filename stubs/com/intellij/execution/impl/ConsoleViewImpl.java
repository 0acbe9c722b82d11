// Stand-in for the host IDE's class; holds only the members this project calls.
// Keeps the text printed to it: the output of the processes it is attached to.
package com.intellij.execution.impl;

import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.util.Key;

public class ConsoleViewImpl implements ConsoleView {
  private final StringBuffer myText = new StringBuffer();

  public void attachToProcess(ProcessHandler handler) {
    handler.addProcessListener(new ProcessListener() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        myText.append(event.getText());
      }
    });
  }

  public String getText() {
    return myText.toString();
  }
}
