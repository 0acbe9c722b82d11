// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.injected.editor;

import com.intellij.openapi.vfs.VirtualFile;

/** A file that shows a fragment of its host file; the stand-in makes none. */
public interface VirtualFileWindow {
  VirtualFile getDelegate();
}
