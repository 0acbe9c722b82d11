// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.xdebugger.settings;

public final class XDebuggerSettingsManager {
  private static final XDebuggerSettingsManager INSTANCE = new XDebuggerSettingsManager();

  private final DataViewSettings myDataViewSettings = new DataViewSettings();

  public static XDebuggerSettingsManager getInstance() {
    return INSTANCE;
  }

  public DataViewSettings getDataViewSettings() {
    return myDataViewSettings;
  }

  /** How the debugger views show values. */
  public static final class DataViewSettings {
    private volatile boolean mySortValues;

    public boolean isSortValues() {
      return mySortValues;
    }

    public void setSortValues(boolean sortValues) {
      mySortValues = sortValues;
    }
  }
}
