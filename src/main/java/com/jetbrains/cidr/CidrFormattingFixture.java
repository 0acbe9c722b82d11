package com.jetbrains.cidr;

import com.intellij.psi.codeStyle.CommonCodeStyleSettings;

import org.jetbrains.annotations.NotNull;

/**
 * Sets the C-family code style of the code-insight fixture's project, which is the test's own code style once the
 * project is open, for tests whose results are formatted.
 */
public class CidrFormattingFixture {
  @NotNull
  private final CidrCodeInsightFixture myCodeInsightFixture;

  public CidrFormattingFixture(@NotNull CidrCodeInsightFixture codeInsightFixture) {
    myCodeInsightFixture = codeInsightFixture;
  }

  /**
   * The most blank lines kept before a closing brace: 0 removes them all, 2 keeps at most two.
   */
  public void keepBlankLinesBeforeRBrace(int lines) {
    myCodeInsightFixture.getOCCommonSettings().KEEP_BLANK_LINES_BEFORE_RBRACE = lines;
  }

  /** The bodies of if, for, while and do-while statements always get braces. */
  public void wrapBodyIntoBraces() {
    CommonCodeStyleSettings settings = myCodeInsightFixture.getOCCommonSettings();
    settings.IF_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS;
    settings.FOR_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS;
    settings.WHILE_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS;
    settings.DOWHILE_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS;
  }
}
