// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.xdebugger.impl.settings;

/**
 * Keeps settings only in memory, whereas the IDE's manager saves them between runs.
 */
public final class XDebuggerSettingManagerImpl {
  private static final XDebuggerSettingManagerImpl INSTANCE = new XDebuggerSettingManagerImpl();
  private final DataViewSettings myDataViewSettings = new DataViewSettings();

  public static XDebuggerSettingManagerImpl getInstanceImpl() {
    return INSTANCE;
  }

  public DataViewSettings getDataViewSettings() {
    return myDataViewSettings;
  }

  public static final class DataViewSettings {
    private volatile boolean myShowLibraryStackFrames = true;

    public boolean isShowLibraryStackFrames() {
      return myShowLibraryStackFrames;
    }

    public void setShowLibraryStackFrames(boolean value) {
      myShowLibraryStackFrames = value;
    }
  }
}
