// Stand-in for the host IDE's class; holds only the members this project calls.
// The editor of a test run configuration, shown as its suite field; which suites and tests a scope in the field
// stands for, and how the editor's fields go into a configuration, is the product's subclass's.
package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.ui.TextFieldWithAutoCompletion;
import com.jetbrains.cidr.execution.CidrRunConfiguration;

import java.util.Set;

import javax.swing.JComponent;

public abstract class CidrTestRunConfigurationEditor<CONFIGURATION extends CidrRunConfiguration<?, ?>> extends SettingsEditor<CONFIGURATION>
  implements Disposable {
  private final TextFieldWithAutoCompletion mySuiteField = new TextFieldWithAutoCompletion();

  /** The scope that the suite field names. */
  public interface TestScopeEditor {
    /** The suites and tests the scope stands for, in a stable order. */
    Set<String> collectSuiteTests();

    boolean isValidSuiteName();
  }

  public abstract TestScopeEditor getTestScopeEditor();

  public TextFieldWithAutoCompletion getSuiteField() {
    return mySuiteField;
  }

  @Override
  protected JComponent createEditor() {
    return mySuiteField;
  }

  @Override
  public void dispose() {
  }
}
