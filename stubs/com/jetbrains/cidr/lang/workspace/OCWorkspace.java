// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.Disposable;

import java.util.List;

public interface OCWorkspace {
  /** A model of the configurations under the client key: empty when clear, else starting from the committed ones. */
  ModifiableModel getModifiableModel(String clientKey, boolean clear);

  interface ModifiableModel extends Disposable {
    OCResolveConfiguration.ModifiableModel addConfiguration(String id, String displayName, OCVariant variant);

    List<OCResolveConfiguration.ModifiableModel> getConfigurations();

    void preCommit();

    void commit();
  }
}
