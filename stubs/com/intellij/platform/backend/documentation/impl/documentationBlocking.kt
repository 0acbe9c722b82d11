// Stand-in for the host IDE's function; the documentation is computed on the calling thread.
package com.intellij.platform.backend.documentation.impl

import com.intellij.model.Pointer
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.platform.backend.documentation.DocumentationTarget

/** The documentation of the target the pointer still points to; null when it is gone or gives none. */
fun computeDocumentationBlocking(targetPointer: Pointer<out DocumentationTarget>): DocumentationResultData? =
  runReadActionBlocking { targetPointer.dereference()?.computeDocumentation() } as? DocumentationResultData
