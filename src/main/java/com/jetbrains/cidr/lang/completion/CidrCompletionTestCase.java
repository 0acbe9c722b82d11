/*
 * Base for completion tests that holds expected keyword lists per language, plus helpers that
 * drive the code insight fixture. The C list is the base: the Objective-C and C++ lists prepend
 * their own keywords to it, and the Objective-C++ set is the union of those two.
 * expectSingleVariant builds a file from a template holding a "$$" marker, runs completion and
 * checks the resulting text.
 */
package com.jetbrains.cidr.lang.completion;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.fixtures.OCFoundationCodeInsightTestCase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("ALL, unused")
public abstract class CidrCompletionTestCase extends OCFoundationCodeInsightTestCase {

  protected static final List<String> C_standardStatementCompletionsWithoutDirectives = Arrays.asList(
    "asm()", "char", "do", "double", "enum", "float", "for", "goto", "int", "if", "auto", "register", "volatile", "long", "return",
    "short", "signed", "sizeof()", "struct", "switch", "typedef", "typeof()", "union", "unsigned", "void", "while", "static", "const"
  );
  /**
   * prepend puts the Objective-C keywords ahead of the C ones, so list order matters to any test
   * that compares order.
   */
  protected static final List<String> OBJC_standardStatementCompletionsWithoutDirectives =
    ContainerUtil.prepend(C_standardStatementCompletionsWithoutDirectives, new String[]{
      "@autoreleasepool {}", "@protocol()", "@selector()", "@synchronized() {}", "@throw", "@try {}"
    });
  protected static final List<String> CPP_standardStatementCompletionsWithoutDirectives =
    ContainerUtil.prepend(C_standardStatementCompletionsWithoutDirectives, new String[]{
      "alignas()", "alignof()", "bool", "char16_t", "char32_t",
      "class", "const_cast<>", "constexpr", "decltype()", "delete", "dynamic_cast<>",
      "false", "new", "noexcept()", "nullptr", "reinterpret_cast<>",
      "static_assert()", "static_cast<>", "template", "thread_local", "throw", "true", "try {}", "typeid()", "typename", "using",
      "wchar_t",
      "and", "and_eq", "bitand", "bitor", "compl", "not", "not_eq", "or", "or_eq", "xor", "xor_eq"
    });
  /**
   * A Set, so keywords shared by both lists appear once and there is no defined order.
   */
  protected static final Set<String> OBJCPP_standardStatementCompletionsWithoutDirectives =
    new HashSet<>(ContainerUtil.concat(OBJC_standardStatementCompletionsWithoutDirectives, CPP_standardStatementCompletionsWithoutDirectives));

  public CidrCompletionTestCase(final @NotNull String relativeProjectPath) {
    super(relativeProjectPath);
  }

  protected void expectSingleVariant(final String prefix, final String variant, final String result) {
    expectSingleVariant(prefix, variant, result, false);
  }

  protected void expectSingleVariant(final String prefix, final String variant, final String result, boolean cpp) {
    expectSingleVariant(prefix, variant, result, cpp, false);
  }

  /**
   * Example: prefix "x = $$;", variant "NSStr", result "NSString" configures "x = NSStr<caret>;"
   * and, when goodPrefix is false, expects "x = NSString<caret>;"; cpp only picks the
   * Objective-C++ configuration instead of Objective-C.
   */
  protected void expectSingleVariant(final String prefix, final String variant, final String result, boolean cpp, boolean goodPrefix) {
    if (!cpp) {
      configureByTextOC(prefix.replace("$$", variant + "<caret>"));
    }
    else {
      configureByTextOCpp(prefix.replace("$$", variant + "<caret>"));
    }
    myCodeInsightFixture.complete(1);
    // A result that already holds "<caret>" is used as is; otherwise goodPrefix expects a space
    // after the inserted text, as in "NSString <caret>".
    final String outcome = result.contains("<caret>") ? result : (goodPrefix) ? result + " <caret>" : result + "<caret>";
    // With goodPrefix, "$$ " is replaced first so the template's own space after the marker is
    // absorbed by the space already in outcome; any remaining "$$" is then replaced plainly.
    checkResult((goodPrefix ? prefix.replace("$$ ", outcome) : prefix).replace("$$", outcome));
  }

  public void expectCompletion(final String minPrefix, @NonNls String... strings) {
    myCodeInsightFixture.expectCompletion(minPrefix, strings);
  }

  public void expectCompletionContains(final String minPrefix, @NonNls String... strings) {
    // Passes 1 as the time argument; the overload below lets the caller choose it.
    myCodeInsightFixture.expectCompletionContains(minPrefix, 1, strings);
  }

  public void expectCompletionContains(final String minPrefix, int time, @NonNls String... strings) {
    myCodeInsightFixture.expectCompletionContains(minPrefix, time, strings);
  }

  public void expectCompletion(final String minPrefix, int time, @NonNls String... strings) {
    myCodeInsightFixture.expectCompletion(minPrefix, time, strings);
  }
}
