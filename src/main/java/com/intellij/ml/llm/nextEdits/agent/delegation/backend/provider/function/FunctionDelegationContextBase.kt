/*
 * Subclasses implement findEnclosingDeclaration per language and may build it on the protected
 * helper. That helper maps a caret to the nearest enclosing element that the given
 * SuggestedRefactoringSupport accepts as an anchor, so the language's support decides what counts.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.function

import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.psi.PsiElement
import com.intellij.psi.util.parents
import com.intellij.refactoring.suggested.SuggestedRefactoringSupport

/**
 * Finds, for one language, the declaration whose function a delegation works on.
 */
abstract class FunctionDelegationContextBase {

  /**
   * Returns the declaration that encloses [caretOffset] in the request's file, or `null`.
   */
  abstract fun findEnclosingDeclaration(
    request: BackendNextEditRequest,
    support: SuggestedRefactoringSupport,
    caretOffset: Int,
  ): PsiElement?

  /**
   * Walks up from the element at [caretOffset], that element first, to the first one that
   * [support] takes as an anchor; `null` when there is none.
   */
  protected fun findEnclosingAnchorDeclaration(
    request: BackendNextEditRequest,
    support: SuggestedRefactoringSupport,
    caretOffset: Int,
  ): PsiElement? {
    // When no leaf lies at the offset, for instance past the end of the file, there is no starting
    // point and the result is null.
    val element = request.psiFile.findElementAt(caretOffset) ?: return null
    // parents(true) includes the element itself, and firstOrNull stops at the closest match, so
    // the innermost anchor wins over any enclosing method or class.
    return element.parents(true).firstOrNull(support::isAnchor)
  }
}
