// Stand-in for the host IDE's class; holds only the members this project calls.
// Where an action is invoked from.
package com.intellij.openapi.actionSystem;

public enum ActionUiKind {
  NONE
}
