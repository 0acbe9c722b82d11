// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInspection;

import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

public class ProblemsHolder {
  private final List<ProblemDescriptor> myProblems = new ArrayList<>();

  public ProblemsHolder(InspectionManager manager, PsiFile file, boolean onTheFly) {
  }

  public void registerProblem(ProblemDescriptor problem) {
    myProblems.add(problem);
  }

  public List<ProblemDescriptor> getResults() {
    return myProblems;
  }
}
