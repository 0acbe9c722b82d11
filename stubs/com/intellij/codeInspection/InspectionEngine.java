// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInspection;

import com.intellij.codeInspection.ex.LocalInspectionToolWrapper;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.PairProcessor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InspectionEngine {
  /** Each tool's visitor visits each element; the problems each tool reports, where the filter accepts them. */
  public static Map<LocalInspectionToolWrapper, List<ProblemDescriptor>> inspectElements(List<LocalInspectionToolWrapper> tools,
                                                                                       PsiFile file,
                                                                                       TextRange restrictRange,
                                                                                       boolean ignoreSuppressedElements,
                                                                                       boolean isOnTheFly,
                                                                                       ProgressIndicator indicator,
                                                                                       List<? extends PsiElement> elements,
                                                                                       PairProcessor<? super LocalInspectionToolWrapper, ? super ProblemDescriptor> filter) {
    // This stub ignores restrictRange, ignoreSuppressedElements and the indicator, which the
    // platform engine honours, so suppressed elements still report problems here.
    Map<LocalInspectionToolWrapper, List<ProblemDescriptor>> result = new LinkedHashMap<>();
    for (LocalInspectionToolWrapper tool : tools) {
      ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(file.getProject()), file, isOnTheFly);
      PsiElementVisitor visitor = tool.getTool().buildVisitor(holder, isOnTheFly);
      for (PsiElement element : elements) element.accept(visitor);
      result.put(tool, holder.getResults().stream().filter(problem -> filter.process(tool, problem)).toList());
    }
    return result;
  }
}
