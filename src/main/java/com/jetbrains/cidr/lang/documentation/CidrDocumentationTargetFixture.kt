/*
 * Adapts a PsiDocumentationTargetProvider to the CidrDocumentationFixture provider interface,
 * using only the first target returned for an element. Full documentation is computed from that
 * target's pointer, and quick doc comes from its hint. A null element fails an assertion, and a
 * missing target yields null.
 */
package com.jetbrains.cidr.lang.documentation

import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.PsiDocumentationTargetProvider
import com.intellij.platform.backend.documentation.impl.computeDocumentationBlocking
import com.intellij.psi.PsiElement
import org.assertj.core.api.Assertions

class CidrDocumentationTargetFixture(targetProvider: PsiDocumentationTargetProvider) :
  CidrDocumentationFixture(TargetBasedProvider(targetProvider)) {

  class TargetBasedProvider(private val myTargetProvider: PsiDocumentationTargetProvider) : CidrDocumentationFixture.Provider {
    override fun getDoc(element: PsiElement?, originalElement: PsiElement?): String? {
      Assertions.assertThat(element).isNotNull

      // Only this path wraps the lookup in a blocking read action, while getQuickDoc calls
      // getTarget directly.
      val target = runReadActionBlocking { getTarget(element!!, originalElement) }
      if (target == null) return null

      // A null result from the computation gives null here, not empty text.
      return computeDocumentationBlocking(target.createPointer())?.html
    }

    override fun getQuickDoc(element: PsiElement?, originalElement: PsiElement?): String? {
      Assertions.assertThat(element).isNotNull

      val target = getTarget(element!!, originalElement)
      if (target == null) return null

      return target.computeDocumentationHint()
    }

    private fun getTarget(element: PsiElement, originalElement: PsiElement?): DocumentationTarget? {
      // An empty target list yields null, and extra targets are ignored.
      return myTargetProvider.documentationTargets(element, originalElement).firstOrNull()
    }
  }
}
