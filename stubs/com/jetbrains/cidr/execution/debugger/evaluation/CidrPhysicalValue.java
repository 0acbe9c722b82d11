// Stand-in for the host IDE's class; holds only the members this project calls.
// A value read from the memory of a stopped program; the stand-in debugger stops nowhere, so it makes none.
package com.jetbrains.cidr.execution.debugger.evaluation;

import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.EvaluationContext;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;

public abstract class CidrPhysicalValue extends CidrValue {
  /** The points of its computation where ThrowInTest can make a value fail. */
  public static final String THROW_ON_ICON = "icon";
  public static final String THROW_ON_HAS_CHILDREN = "has children";
  public static final String THROW_ON_TYPE = "type";
  public static final String THROW_ON_VALUE = "value";
  public static final String THROW_ON_CHILDREN = "children";
  public static final String THROW_ON_VAR_DATA = "variable data";

  protected CidrPhysicalValue(String name) {
    super(name);
  }

  public abstract EvaluationContext createEvaluationContext(DebuggerDriver driver, LLFrame frame);

  public abstract boolean isRichValueDescriptionEnabled(EvaluationContext context);
}
