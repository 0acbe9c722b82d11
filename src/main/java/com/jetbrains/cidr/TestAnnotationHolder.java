package com.jetbrains.cidr;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks the annotations found in a file against those its text expects. An expected annotation is a comment that ends
 * its line, {@code // ERROR: message}, {@code // WARNING: message}, {@code // WEAK_WARNING: message} or
 * {@code // INFORMATION: message}: an annotation of that severity and message that starts on that line. Comments of
 * their own set the test's options: {@code // TEST_DISABLED}, {@code // RUN_INSPECTIONS},
 * {@code // ENABLE_FEATURES: NAME...} (compiler features turned on for the project) and
 * {@code // DISABLED_CLANG_WARNINGS: name...}. Severities below the minimal one are neither expected nor checked. Each
 * difference goes to {@link #fail(String)}.
 */
public class TestAnnotationHolder extends TestAnnotationInfoList {
  /**
   * Exactly one space must follow the colon. With MULTILINE, the message runs to the end of its
   * line.
   */
  private static final Pattern EXPECTED = Pattern.compile("//\\s*(ERROR|WARNING|WEAK_WARNING|INFORMATION): (.*)$", Pattern.MULTILINE);
  /**
   * Found by name with spaces turned to underscores, so each name must read like its keyword in
   * EXPECTED.
   */
  private static final HighlightSeverity[] SEVERITIES = {
    HighlightSeverity.ERROR, HighlightSeverity.WARNING, HighlightSeverity.WEAK_WARNING, HighlightSeverity.INFORMATION};

  private record Expected(int line, HighlightSeverity severity, String message) {
    @Override
    public String toString() {
      return severity + " at line " + (line + 1) + ": " + message;
    }
  }

  @Nullable private final HighlightSeverity myMinimalSeverity;
  @NotNull private final String myText;
  /**
   * A list, not a set: the same expectation written twice needs two matching annotations.
   */
  private final List<Expected> myExpected = new ArrayList<>();

  public TestAnnotationHolder(@Nullable HighlightSeverity minimalSeverity, @NotNull PsiFile file) {
    myMinimalSeverity = minimalSeverity;
    myText = file.getText();
    Matcher matcher = EXPECTED.matcher(myText);
    while (matcher.find()) {
      // Cannot come up empty while every keyword in EXPECTED maps to one of SEVERITIES.
      HighlightSeverity severity = Arrays.stream(SEVERITIES).filter(s -> s.getName().replace(' ', '_').equals(matcher.group(1))).findFirst().orElseThrow();
      // The line is that of the comment itself. The expected message is trimmed, while a found
      // message is compared exactly as given.
      if (isChecked(severity)) myExpected.add(new Expected(lineOf(matcher.start()), severity, matcher.group(2).trim()));
    }
  }

  private boolean isChecked(@NotNull HighlightSeverity severity) {
    // With no minimal severity everything is checked. A severity equal to the minimal one is
    // checked.
    return myMinimalSeverity == null || severity.compareTo(myMinimalSeverity) >= 0;
  }

  private int lineOf(int offset) {
    return (int)myText.substring(0, offset).chars().filter(c -> c == '\n').count();
  }

  @Override
  public void annotationAdded(@NotNull HighlightSeverity severity, @NotNull TextRange range, @NotNull String message) {
    if (!isChecked(severity)) return;
    Expected found = new Expected(lineOf(range.getStartOffset()), severity, message);
    // remove takes out one equal record, matched on line, severity and message. Every found
    // annotation must use up an expectation.
    if (!myExpected.remove(found)) fail("Unexpected " + found);
  }

  public void checkAllExpectedAnnotationsFound() {
    // With the default fail the first missing one throws, so only that one is reported.
    for (Expected each : myExpected) fail("Expected " + each + " not found");
  }

  /**
   * Overridable, so a subclass can collect differences instead of stopping at the first.
   */
  protected void fail(String message) {
    Assert.fail(message);
  }

  public boolean isTestDisabled() {
    return hasOption(myText, "TEST_DISABLED");
  }

  public boolean isRunInspections() {
    return hasOption(myText, "RUN_INSPECTIONS");
  }

  private static boolean hasOption(@NotNull String text, @NotNull String option) {
    // The option is put into the pattern unquoted. It matches only a comment that ends its line,
    // blanks allowed.
    return Pattern.compile("//\\s*" + option + "\\s*$", Pattern.MULTILINE).matcher(text).find();
  }

  @NotNull
  private static Set<String> optionValues(@NotNull String text, @NotNull String option) {
    Set<String> result = new LinkedHashSet<>();
    // The colon must follow the option name directly. Values from every matching line are merged,
    // and the set keeps first-seen order and drops repeats.
    Matcher matcher = Pattern.compile("//\\s*" + option + ":(.*)$", Pattern.MULTILINE).matcher(text);
    while (matcher.find()) {
      for (String each : matcher.group(1).trim().split("[\\s,]+")) {
        // Trimming first keeps the split from yielding a leading empty value. An option with no
        // values yields only "", which is skipped.
        if (!each.isEmpty()) result.add(each);
      }
    }
    return result;
  }

  public static void findAndSetEnabledLanguageFeatures(@NotNull String text, @NotNull Project project) {
    for (String name : optionValues(text, "ENABLE_FEATURES")) {
      // valueOf throws IllegalArgumentException on a name that is not a feature, failing the
      // setup.
      OCCompilerFeatures.setFeatureForProject(project, OCCompilerFeatures.Feature.valueOf(name), true);
    }
  }

  @NotNull
  public static Set<String> findDisabledClangWarnings(@NotNull String text) {
    return optionValues(text, "DISABLED_CLANG_WARNINGS");
  }
}
