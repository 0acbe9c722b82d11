// Stand-in for the host IDE's class; holds only the members this project calls.
// A document per file, loaded from the disk; one that is not edited since it was loaded or saved follows
// the disk.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds every document in plain maps for as long as the manager lives, whereas the IDE holds
 * unmodified documents weakly and can drop them.
 */
public class FileDocumentManager {
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();

  private final Map<VirtualFile, DocumentImpl> myDocuments = new HashMap<>();
  private final Map<Document, VirtualFile> myFiles = new HashMap<>();
  private final Map<Document, String> mySavedTexts = new HashMap<>();

  public static FileDocumentManager getInstance() {
    return INSTANCE;
  }

  public synchronized Document getDocument(VirtualFile file) {
    if (!file.isValid() || file.isDirectory()) return null;
    String diskText;
    try {
      diskText = VfsUtilCore.loadText(file);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    DocumentImpl document = myDocuments.get(file);
    if (document == null) {
      document = new DocumentImpl(diskText);
      myDocuments.put(file, document);
      myFiles.put(document, file);
      mySavedTexts.put(document, diskText);
    }
    else if (!isDocumentUnsaved(document) && !document.getText().equals(diskText)) {
      document.setText(diskText);
      mySavedTexts.put(document, diskText);
    }
    return document;
  }

  public synchronized VirtualFile getFile(Document document) {
    return myFiles.get(document);
  }

  public synchronized boolean isDocumentUnsaved(Document document) {
    return !document.getText().equals(mySavedTexts.get(document));
  }

  public synchronized void saveDocument(Document document) {
    VirtualFile file = myFiles.get(document);
    if (file == null) return;
    try {
      VfsUtil.saveText(file, document.getText());
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    mySavedTexts.put(document, document.getText());
  }

  /**
   * Does exactly what saveDocument does, whereas in the IDE this variant skips the trailing-space
   * stripping that a normal save may apply.
   */
  public void saveDocumentAsIs(Document document) {
    saveDocument(document);
  }
}
