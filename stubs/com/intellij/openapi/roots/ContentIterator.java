// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

@FunctionalInterface
public interface ContentIterator {
  boolean processFile(VirtualFile file);
}
