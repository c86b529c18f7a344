// Stand-in for the host: the IDE platform hands this in; only the member this plug-in calls.
package com.intellij.refactoring.suggested

import com.intellij.psi.PsiElement

/**
 * A language's rules for suggested refactorings.
 */
interface SuggestedRefactoringSupport {

  /**
   * Whether [psiElement] is a declaration that a signature change can be anchored to.
   */
  fun isAnchor(psiElement: PsiElement): Boolean
}
