// Stand-in for the host IDE's class; holds only the members this project calls.
// An invocation of an action: the data context it is invoked in.
package com.intellij.openapi.actionSystem;

import java.awt.event.InputEvent;

public class AnActionEvent {
  private final DataContext myDataContext;

  private AnActionEvent(DataContext dataContext) {
    myDataContext = dataContext;
  }

  /** The stand-in shows no actions, so only the data context counts. */
  public static AnActionEvent createEvent(DataContext dataContext, Presentation presentation, String place, ActionUiKind uiKind,
                                          InputEvent event) {
    return new AnActionEvent(dataContext);
  }

  public <T> T getData(DataKey<T> key) {
    return key.getData(myDataContext);
  }
}
