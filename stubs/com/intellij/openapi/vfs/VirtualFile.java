// Stand-in for the host IDE's class; holds only the members this project calls.
// This stand-in reads and writes the disk directly, so it holds no cached state to refresh.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class VirtualFile {
  private Path myPath;

  protected VirtualFile(Path path) {
    myPath = path.toAbsolutePath().normalize();
  }

  public String getName() {
    Path name = myPath.getFileName();
    return name == null ? myPath.toString() : name.toString();
  }

  public String getPath() {
    return myPath.toString().replace(File.separatorChar, '/');
  }

  /** The path; the stand-in's paths are absolute and normalized already. */
  public String getCanonicalPath() {
    return getPath();
  }

  public Path toNioPath() {
    return myPath;
  }

  public boolean isValid() {
    return Files.exists(myPath);
  }

  public void rename(Object requestor, String newName) throws IOException {
    myPath = Files.move(myPath, myPath.resolveSibling(newName));
  }

  public void delete(Object requestor) throws IOException {
    Files.delete(myPath);
  }

  public VirtualFile findOrCreateChildData(Object requestor, String name) throws IOException {
    VirtualFile child = findChild(name);
    return child != null ? child : createChildData(requestor, name);
  }

  /** Whether names in the file's folder tell upper from lower case: the stand-in goes by the usual file system of the OS. */
  public boolean isCaseSensitive() {
    return !SystemInfo.isWindows && !SystemInfo.isMac;
  }

  public boolean isDirectory() {
    return Files.isDirectory(myPath);
  }

  public VirtualFile getParent() {
    Path parent = myPath.getParent();
    return parent == null ? null : new VirtualFile(parent);
  }

  public VirtualFile findFileByRelativePath(String relativePath) {
    Path file = myPath.resolve(relativePath).normalize();
    return Files.exists(file) ? new VirtualFile(file) : null;
  }

  public VirtualFile findChild(String name) {
    Path child = myPath.resolve(name);
    return Files.exists(child) ? new VirtualFile(child) : null;
  }

  public VirtualFile createChildData(Object requestor, String name) throws IOException {
    return new VirtualFile(Files.createFile(myPath.resolve(name)));
  }

  public byte[] contentsToByteArray() throws IOException {
    return Files.readAllBytes(myPath);
  }

  public void setBinaryContent(byte[] content) throws IOException {
    // Writes without the write action the IDE requires.
    Files.write(myPath, content);
  }

  public void refresh(boolean asynchronous, boolean recursive) {
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VirtualFile && ((VirtualFile)o).myPath.equals(myPath);
  }

  @Override
  public int hashCode() {
    return myPath.hashCode();
  }

  @Override
  public String toString() {
    return "file://" + getPath();
  }
}
