// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in's C-family files are flat: their elements are their tokens. An identifier is an
// OCReferenceExpressionImpl and a number, string or character an OCLiteralExpressionImpl, each over a leaf;
// keywords, comments and punctuation are leaves. Whitespace is no element.
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiElementBase;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.OCFileTypeHelpers;
import com.jetbrains.cidr.lang.OCLanguage;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCIncludeDirective;
import com.jetbrains.cidr.lang.psi.OCPsiFile;
import com.jetbrains.cidr.lang.psi.visitors.OCRecursiveVisitor;
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculatorBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Splits the text into tokens in one left-to-right scan and builds no tree above them. The
 * language kind comes from the file extension, falling back to C++ when the extension gives none,
 * and that kind also chooses the keyword set. A word that is not a keyword becomes a reference.
 * Digits and quoted text become literals. Keywords, words starting with @, comments and other
 * characters become leaves.
 */
public class OCFileImpl extends PsiFileImpl implements OCFile, OCPsiFile {
  private static final Set<String> C_KEYWORDS = Set.of(
    "auto", "break", "case", "char", "const", "continue", "default", "do", "double", "else", "enum", "extern", "float", "for",
    "goto", "if", "inline", "int", "long", "register", "restrict", "return", "short", "signed", "sizeof", "static", "struct",
    "switch", "typedef", "union", "unsigned", "void", "volatile", "while", "_Alignas", "_Alignof", "_Atomic", "_Bool",
    "_Complex", "_Generic", "_Imaginary", "_Noreturn", "_Static_assert", "_Thread_local");
  private static final Set<String> CPP_KEYWORDS = Set.of(
    "alignas", "alignof", "asm", "auto", "bool", "break", "case", "catch", "char", "char8_t", "char16_t", "char32_t", "class",
    "concept", "const", "consteval", "constexpr", "constinit", "const_cast", "continue", "co_await", "co_return", "co_yield",
    "decltype", "default", "delete", "do", "double", "dynamic_cast", "else", "enum", "explicit", "export", "extern", "false",
    "float", "for", "friend", "goto", "if", "inline", "int", "long", "mutable", "namespace", "new", "noexcept", "nullptr",
    "operator", "private", "protected", "public", "register", "reinterpret_cast", "requires", "return", "short", "signed",
    "sizeof", "static", "static_assert", "static_cast", "struct", "switch", "template", "this", "thread_local", "throw",
    "true", "try", "typedef", "typeid", "typename", "union", "unsigned", "using", "virtual", "void", "volatile", "wchar_t",
    "while");

  public OCFileImpl(Project project, VirtualFile file) {
    super(project, file);
  }

  public OCFileImpl(Project project, String name, String text) {
    super(project, name, text);
  }

  /** The keywords of the language kind: C's for C and Objective-C, C++'s for C++ and Objective-C++. */
  public static Set<String> keywords(OCLanguageKind kind) {
    return kind.isCpp() ? CPP_KEYWORDS : C_KEYWORDS;
  }

  /** The project's C-family files, in path order. */
  public static List<PsiFile> projectFiles(Project project) {
    List<PsiFile> result = new ArrayList<>();
    ProjectRootManager.getInstance(project).getFileIndex().iterateContent(file -> {
      if (OCFileTypeHelpers.isHeaderFile(file.getName()) || OCFileTypeHelpers.isSourceFile(file.getName())) {
        result.add(PsiManager.getInstance(project).findFile(file));
      }
      return true;
    });
    return result;
  }

  @Override
  public OCLanguageKind getKind() {
    OCLanguageKind kind = OCLanguageKindCalculatorBase.calculateMinimalKindByExtension(getProject(), getName());
    return kind != null ? kind : CLanguageKind.CPP;
  }

  /** The stand-in does not preprocess, so it finds no directives. */
  @Override
  public List<OCIncludeDirective> findIncludeDirectives() {
    return List.of();
  }

  @Override
  public OCFile getOCFile() {
    return this;
  }

  @Override
  public Language getLanguage() {
    return OCLanguage.getInstance();
  }

  @Override
  public PsiElement copy() {
    return new OCFileImpl(getProject(), getName(), getText());
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    if (visitor instanceof OCRecursiveVisitor ocVisitor) ocVisitor.visitOCElement(this);
    else visitor.visitElement(this);
  }

  @Override
  protected List<PsiElement> buildChildren(String text) {
    List<PsiElement> result = new ArrayList<>();
    Set<String> keywords = keywords(getKind());
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      int start = i;
      char next = i + 1 < text.length() ? text.charAt(i + 1) : 0;
      boolean literal = false;
      if (Character.isWhitespace(c)) {
        i++;
        continue;
      }
      if (c == '/' && next == '/') {
        i = text.indexOf('\n', i) < 0 ? text.length() : text.indexOf('\n', i);
      }
      else if (c == '/' && next == '*') {
        i = text.indexOf("*/", i + 2) < 0 ? text.length() : text.indexOf("*/", i + 2) + 2;
      }
      else if (c == '"' || c == '\'') {
        i++;
        while (i < text.length() && text.charAt(i) != c && text.charAt(i) != '\n') i += text.charAt(i) == '\\' ? 2 : 1;
        i = Math.min(i + 1, text.length());
        literal = true;
      }
      else if (Character.isDigit(c) || c == '.' && Character.isDigit(next)) {
        while (i < text.length() && (isIdentifierPart(text.charAt(i)) || text.charAt(i) == '.' || text.charAt(i) == '\'')) i++;
        literal = true;
      }
      else if (isIdentifierPart(c) || c == '@' && Character.isLetter(next)) {
        i++;
        while (i < text.length() && isIdentifierPart(text.charAt(i))) i++;
        String word = text.substring(start, i);
        if (c != '@' && !keywords.contains(word)) {
          result.add(withLeaf(new OCReferenceExpressionImpl(this, new TextRange(start, i), word)));
          continue;
        }
      }
      else {
        // Any other character becomes a leaf of its own. So -> is two leaves, and in #include the
        // # is a leaf and include a reference. The IDE's lexer gives an operator one token and
        // parses a directive as a directive.
        i++;
      }
      TextRange range = new TextRange(start, i);
      String tokenText = text.substring(start, i);
      result.add(literal ? withLeaf(new OCLiteralExpressionImpl(this, range, tokenText)) : new LeafPsiElement(this, this, range, tokenText));
    }
    return result;
  }

  private PsiElement withLeaf(PsiElementBase node) {
    node.addChild(new LeafPsiElement(this, node, node.getTextRange(), node.getText()));
    return node;
  }

  private static boolean isIdentifierPart(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '$';
  }
}
