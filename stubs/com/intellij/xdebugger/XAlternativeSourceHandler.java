// Stand-in for the host IDE's class; holds only the members this project calls.
// Shows a session's position where it has no source, as disassembly.
package com.intellij.xdebugger;

public interface XAlternativeSourceHandler {
}
