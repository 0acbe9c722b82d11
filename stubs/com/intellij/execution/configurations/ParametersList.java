// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.List;

public class ParametersList {
  private final List<String> myParameters = new ArrayList<>();

  /** Splits a parameter string at white space outside double quotes; the quotes are dropped. */
  public static List<String> parse(String parameters) {
    List<String> result = new ArrayList<>();
    StringBuilder current = null;
    boolean quoted = false;
    for (char c : parameters.toCharArray()) {
      if (c == '"') quoted = !quoted;
      else if (Character.isWhitespace(c) && !quoted) {
        if (current != null) result.add(current.toString());
        current = null;
        continue;
      }
      if (current == null) current = new StringBuilder();
      if (c != '"') current.append(c);
    }
    if (current != null) result.add(current.toString());
    return result;
  }

  public void addAll(List<String> parameters) {
    myParameters.addAll(parameters);
  }

  public List<String> getList() {
    return List.copyOf(myParameters);
  }

  public List<String> getParameters() {
    return getList();
  }

  public void clearAll() {
    myParameters.clear();
  }
}
