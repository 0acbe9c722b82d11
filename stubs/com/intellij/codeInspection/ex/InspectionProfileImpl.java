// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.LocalInspectionEP;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A profile made with INIT_INSPECTIONS holds the local inspections registered then, each enabled; else it holds none. */
public class InspectionProfileImpl {
  public static boolean INIT_INSPECTIONS = false;

  private final List<InspectionToolWrapper<?, ?>> myTools = new ArrayList<>();
  private final Set<String> myDisabledTools = new HashSet<>();

  public InspectionProfileImpl(String name) {
    if (!INIT_INSPECTIONS) return;
    for (LocalInspectionEP ep : LocalInspectionEP.LOCAL_INSPECTION.getExtensions()) {
      try {
        myTools.add(new LocalInspectionToolWrapper((LocalInspectionTool)Class.forName(ep.implementationClass).getDeclaredConstructor().newInstance()));
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create inspection " + ep.implementationClass, e);
      }
    }
  }

  /**
   * The element is ignored: the same list comes back for every element, while the IDE chooses
   * tools by the element's scope.
   */
  public List<InspectionToolWrapper<?, ?>> getInspectionTools(PsiElement element) {
    return myTools;
  }

  public void setToolEnabled(String shortName, boolean enabled, Project project) {
    if (enabled) myDisabledTools.remove(shortName);
    else myDisabledTools.add(shortName);
  }

  public boolean isToolEnabled(String shortName) {
    return !myDisabledTools.contains(shortName);
  }
}
