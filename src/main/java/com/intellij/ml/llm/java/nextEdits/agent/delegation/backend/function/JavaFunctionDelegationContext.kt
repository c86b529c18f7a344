/*
 * Supplies the Java version of the function delegation context, which answers the
 * enclosing-declaration query through an anchor lookup inherited from its base class.
 */
package com.intellij.ml.llm.java.nextEdits.agent.delegation.backend.function

import com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.function.FunctionDelegationContextBase
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.psi.PsiElement
import com.intellij.refactoring.suggested.SuggestedRefactoringSupport

/**
 * Java implementation of function delegation context.
 */
class JavaFunctionDelegationContext : FunctionDelegationContextBase() {

  /**
   * Returns the declaration around the caret, or null when no declaration is found.
   */
  override fun findEnclosingDeclaration(
    request: BackendNextEditRequest,
    support: SuggestedRefactoringSupport,
    caretOffset: Int,
  ): PsiElement? {
    // Passes the request, the refactoring support and the caret offset unchanged to the inherited
    // lookup, adding no Java-specific filtering.
    return findEnclosingAnchorDeclaration(request, support, caretOffset)
  }
}
