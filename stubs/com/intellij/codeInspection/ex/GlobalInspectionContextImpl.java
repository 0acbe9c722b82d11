// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInspection.ex;

import com.intellij.analysis.AnalysisScope;
import com.intellij.codeInspection.InspectionEngine;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.PairProcessor;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs the enabled inspections of its profile over the files of a scope, under the thread's progress indicator, checking
 * for cancellation before each file. The export writes one {@code <short name>.xml} per inspection that found problems:
 * a {@code <problem>} each, with its file (under {@code $PROJECT_DIR$} when in the project), line (from 1), problem
 * class with its severity, and description. All the stand-in's inspections are local ones, run at the warning level.
 */
public class GlobalInspectionContextImpl {
  private final Project myProject;
  private InspectionProfileImpl myProfile;
  private final List<LocalInspectionToolWrapper> myTools = new ArrayList<>();

  public GlobalInspectionContextImpl(Project project) {
    myProject = project;
  }

  public void setExternalProfile(InspectionProfileImpl profile) {
    myProfile = profile;
  }

  /** Takes the profile's enabled tools, and adds them to the local ones. */
  public void initializeTools(List<InspectionToolWrapper<?, ?>> globalTools,
                              List<InspectionToolWrapper<?, ?>> localTools,
                              List<InspectionToolWrapper<?, ?>> globalSimpleTools) {
    // The globalTools and globalSimpleTools lists are ignored and left as they come, unlike the
    // IDE, which sorts the profile's enabled tools into all three lists by kind.
    myTools.clear();
    for (InspectionToolWrapper<?, ?> tool : myProfile.getInspectionTools(null)) {
      if (myProfile.isToolEnabled(tool.getShortName()) && tool instanceof LocalInspectionToolWrapper local) myTools.add(local);
    }
    localTools.addAll(myTools);
  }

  /**
   * isOfflineInspections is ignored here, and with runGlobalToolsOnly set nothing runs at all,
   * where the IDE would still run its global inspections.
   */
  public void performInspectionsWithProgress(AnalysisScope scope, boolean runGlobalToolsOnly, boolean isOfflineInspections) {
    inspect(scope, runGlobalToolsOnly);
  }

  public void performInspectionsWithProgressAndExportResults(AnalysisScope scope, boolean runGlobalToolsOnly, boolean isOfflineInspections,
                                                             Path outputPath, List<? super Path> inspectionsResults) {
    for (Map.Entry<String, List<ProblemDescriptor>> each : inspect(scope, runGlobalToolsOnly).entrySet()) {
      if (each.getValue().isEmpty()) continue;
      Path file = outputPath.resolve(each.getKey() + ".xml");
      write(file, each.getKey(), each.getValue());
      inspectionsResults.add(file);
    }
  }

  /** The problems found, by the short name of the inspection. */
  private Map<String, List<ProblemDescriptor>> inspect(AnalysisScope scope, boolean runGlobalToolsOnly) {
    Map<String, List<ProblemDescriptor>> result = new LinkedHashMap<>();
    if (runGlobalToolsOnly) return result;
    ProgressIndicator indicator = ProgressIndicatorProvider.getGlobalProgressIndicator();
    int[] done = {0};
    scope.accept(file -> {
      ProgressManager.checkCanceled();
      if (indicator != null) {
        indicator.setText(file.getPath());
        indicator.setFraction((double)done[0]++ / scope.getFileCount());
      }
      ReadAction.runBlocking(() -> {
        PsiFile psiFile = PsiManager.getInstance(myProject).findFile(file);
        if (psiFile == null) return;
        List<PsiElement> elements = new ArrayList<>();
        PsiTreeUtil.processElements(psiFile, elements::add);
        InspectionEngine.inspectElements(myTools, psiFile, psiFile.getTextRange(), true, false, indicator, elements, PairProcessor.alwaysTrue())
          .forEach((tool, problems) -> result.computeIfAbsent(tool.getShortName(), name -> new ArrayList<>()).addAll(problems));
      });
      return true;
    });
    return result;
  }

  private void write(Path file, String shortName, List<ProblemDescriptor> problems) {
    try {
      Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = (Element)xml.appendChild(xml.createElement("problems"));
      for (ProblemDescriptor problem : problems) {
        PsiElement element = problem.getStartElement();
        PsiFile psiFile = element.getContainingFile();
        int line = PsiDocumentManager.getInstance(myProject).getDocument(psiFile).getLineNumber(element.getTextOffset()) + 1;
        Element entry = (Element)root.appendChild(xml.createElement("problem"));
        entry.appendChild(xml.createElement("file")).setTextContent("file://" + pathInProject(psiFile.getVirtualFile()));
        entry.appendChild(xml.createElement("line")).setTextContent(String.valueOf(line));
        Element problemClass = (Element)entry.appendChild(xml.createElement("problem_class"));
        problemClass.setTextContent(shortName);
        problemClass.setAttribute("severity", HighlightSeverity.WARNING.getName());
        entry.appendChild(xml.createElement("description")).setTextContent(problem.getDescriptionTemplate());
      }
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(new DOMSource(xml), new StreamResult(file.toFile()));
    }
    catch (Exception e) {
      throw new RuntimeException("Cannot write " + file, e);
    }
  }

  private String pathInProject(VirtualFile file) {
    Path base = Path.of(myProject.getBasePath());
    return file.toNioPath().startsWith(base)
           ? "$PROJECT_DIR$/" + base.relativize(file.toNioPath()).toString().replace(File.separatorChar, '/')
           : file.getPath();
  }
}
