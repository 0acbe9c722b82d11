// Stand-in for the host IDE's class; holds only the members this project calls.
// One set of settings for the whole run. The stand-in's basic completion inserts a lone variant at once when
// AUTOCOMPLETE_ON_CODE_COMPLETION is on; its smart completion offers nothing and it always matches case-sensitively,
// so the other two settings are only kept.
package com.intellij.codeInsight;

public class CodeInsightSettings {
  private static final CodeInsightSettings INSTANCE = new CodeInsightSettings();

  public boolean AUTOCOMPLETE_ON_CODE_COMPLETION = true;
  public boolean AUTOCOMPLETE_ON_SMART_TYPE_COMPLETION = true;
  public int COMPLETION_CASE_SENSITIVE;

  public static CodeInsightSettings getInstance() {
    return INSTANCE;
  }
}
