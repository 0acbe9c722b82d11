// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;

import java.util.HashMap;
import java.util.Map;

public class CodeStyleSettings {
  private final Map<Language, CommonCodeStyleSettings> myCommonSettings = new HashMap<>();
  private final Map<Class<?>, CustomCodeStyleSettings> myCustomSettings = new HashMap<>();

  public synchronized CommonCodeStyleSettings getCommonSettings(Language language) {
    return myCommonSettings.computeIfAbsent(language, CommonCodeStyleSettings::new);
  }

  /** The settings of the class, made on first use from its (CodeStyleSettings) constructor. */
  public synchronized <T extends CustomCodeStyleSettings> T getCustomSettings(Class<T> settingsClass) {
    return settingsClass.cast(myCustomSettings.computeIfAbsent(settingsClass, c -> {
      try {
        return settingsClass.getDeclaredConstructor(CodeStyleSettings.class).newInstance(this);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }));
  }
}
