// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** A place to open: a file of a project and an offset in it. */
public record OpenFileDescriptor(Project project, VirtualFile file, int offset) {
}
