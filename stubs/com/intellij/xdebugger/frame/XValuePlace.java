// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.xdebugger.frame;

public enum XValuePlace {
  TREE
}
