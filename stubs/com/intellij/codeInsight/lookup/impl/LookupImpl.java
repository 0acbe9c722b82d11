// Stand-in for the host IDE's class; holds only the members this project calls.
// Finishing puts the current item (the first one unless set) in place of the typed prefix and hides the lookup.
// ENTER ('\n') inserts the item only, TAB ('\t') also replaces the rest of the name after the caret, and any other
// character is typed after the item.
package com.intellij.codeInsight.lookup.impl;

import com.intellij.codeInsight.lookup.Lookup;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;

import java.util.List;

public class LookupImpl implements Lookup {
  private final Editor myEditor;
  private final String myPrefix;
  private final List<LookupElement> myItems;
  private LookupElement myCurrentItem;

  public LookupImpl(Editor editor, String prefix, List<LookupElement> items) {
    myEditor = editor;
    myPrefix = prefix;
    myItems = List.copyOf(items);
    myCurrentItem = myItems.getFirst();
  }

  @Override
  public List<LookupElement> getItems() {
    return myItems;
  }

  /** The typed prefix that the item matches. */
  public String itemPattern(LookupElement element) {
    // The element is ignored, so every item shares the one prefix; the IntelliJ Platform's lookup
    // gives the prefix of each item's own matcher.
    return myPrefix;
  }

  public void setCurrentItem(LookupElement item) {
    myCurrentItem = item;
  }

  public void finishLookup(char completionChar) {
    hide();
    Document document = myEditor.getDocument();
    String text = document.getText();
    int caret = myEditor.getCaretModel().getOffset();
    int start = caret - myPrefix.length();
    int end = caret;
    while (completionChar == '\t' && end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) end++;
    String inserted = myCurrentItem.getLookupString() + (completionChar == '\n' || completionChar == '\t' ? "" : completionChar);
    document.deleteString(start, end);
    document.insertString(start, inserted);
    myEditor.getCaretModel().moveToOffset(start + inserted.length());
  }

  public void hide() {
    if (LookupManager.getActiveLookup(myEditor) == this) LookupManager.hideActiveLookup(myEditor);
  }
}
