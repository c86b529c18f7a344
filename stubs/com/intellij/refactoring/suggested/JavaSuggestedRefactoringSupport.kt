// Stand-in for the host: the Java support that the IDE platform would hand in.
package com.intellij.refactoring.suggested

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod

/**
 * Java's [SuggestedRefactoringSupport]: a method or a class is an anchor.
 */
class JavaSuggestedRefactoringSupport : SuggestedRefactoringSupport {

  override fun isAnchor(psiElement: PsiElement): Boolean =
    psiElement is PsiMethod || psiElement is PsiClass
}
