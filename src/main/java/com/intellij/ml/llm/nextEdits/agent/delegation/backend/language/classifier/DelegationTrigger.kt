package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

import com.intellij.psi.PsiFile

/**
 * Tells, for one language, whether a caret sits in a function that can be delegated.
 */
interface DelegationTrigger {

  /**
   * Returns the match for [caretOffset] in [psiFile], or `null` when the caret is in no
   * function that can be delegated.
   */
  fun findTriggerMatch(psiFile: PsiFile, caretOffset: Int): DelegationTriggerMatch?
}
