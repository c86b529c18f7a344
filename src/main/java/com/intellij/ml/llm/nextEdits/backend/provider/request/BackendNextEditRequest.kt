package com.intellij.ml.llm.nextEdits.backend.provider.request

import com.intellij.psi.PsiFile

/**
 * A request for next edits in [psiFile].
 */
class BackendNextEditRequest(val psiFile: PsiFile)
