// Stand-in for the host IDE's class; holds only the members this project calls.
// Gives the full value of a debugger value; the stand-in debugger makes no values, so it asks none of the providers.
package com.jetbrains.cidr.execution.debugger.evaluation

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.xdebugger.frame.XFullValueEvaluator
import com.jetbrains.cidr.execution.debugger.backend.EvaluationContext

abstract class CidrFullValueEvaluatorProvider {
  abstract fun getFullValueEvaluator(evaluationContext: EvaluationContext, value: CidrValue): XFullValueEvaluator?

  companion object {
    val EP_NAME: ExtensionPointName<CidrFullValueEvaluatorProvider> = ExtensionPointName("cidr.debugger.fullValueEvaluatorProvider")
  }
}
