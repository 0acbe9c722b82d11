// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OCWorkspaceImpl implements OCWorkspace {
  private final Project myProject;
  private final Map<String, List<OCResolveConfiguration.ModifiableModel>> myConfigurations = new LinkedHashMap<>();

  public OCWorkspaceImpl(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }

  public synchronized List<OCResolveConfiguration> getConfigurations(String clientKey) {
    return List.copyOf(myConfigurations.getOrDefault(clientKey, List.of()));
  }

  public synchronized List<OCResolveConfiguration> getConfigurations() {
    List<OCResolveConfiguration> result = new ArrayList<>();
    myConfigurations.values().forEach(result::addAll);
    return result;
  }

  /** Nothing in this project asks whether the workspace is initialized. */
  public void setInitialized() {
  }

  public void fireWorkspaceInitializedEvent() {
    fireChanged();
  }

  private void fireChanged() {
    myProject.getMessageBus().syncPublisher(OCWorkspaceListener.TOPIC).workspaceChanged(new OCWorkspaceListener.OCWorkspaceEvent());
  }

  @Override
  public synchronized ModifiableModel getModifiableModel(String clientKey, boolean clear) {
    List<OCResolveConfiguration.ModifiableModel> configurations =
      new ArrayList<>(clear ? List.of() : myConfigurations.getOrDefault(clientKey, List.of()));
    return new ModifiableModel() {
      @Override
      public OCResolveConfiguration.ModifiableModel addConfiguration(String id, String displayName, OCVariant variant) {
        OCResolveConfiguration.ModifiableModel configuration = new OCResolveConfiguration.ModifiableModel(id, displayName, variant);
        configurations.add(configuration);
        return configuration;
      }

      @Override
      public List<OCResolveConfiguration.ModifiableModel> getConfigurations() {
        return configurations;
      }

      @Override
      public void preCommit() {
      }

      @Override
      public void commit() {
        synchronized (OCWorkspaceImpl.this) {
          myConfigurations.put(clientKey, List.copyOf(configurations));
        }
        fireChanged();
      }

      @Override
      public void dispose() {
      }
    };
  }
}
