// Stand-in for the host IDE's class; holds only the members this project calls.
// What shows values as its children in the variables view: a frame or a value.
package com.intellij.xdebugger.frame;

public abstract class XValueContainer {
}
