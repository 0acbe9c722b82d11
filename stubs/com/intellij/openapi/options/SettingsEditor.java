// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.options;

import javax.swing.JComponent;

/** Edits settings of type S in a component made once, when first asked for; applyTo writes the edits into settings. */
public abstract class SettingsEditor<S> {
  private JComponent myComponent;

  protected abstract JComponent createEditor();

  public abstract void applyTo(S settings) throws ConfigurationException;

  public JComponent getComponent() {
    if (myComponent == null) myComponent = createEditor();
    return myComponent;
  }
}
