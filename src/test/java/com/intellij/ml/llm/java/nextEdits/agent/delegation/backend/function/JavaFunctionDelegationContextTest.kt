/*
 * Checks that JavaFunctionDelegationContext, given the Java refactoring support, maps a caret to
 * its innermost enclosing method and gives null where no declaration encloses it.
 */
package com.intellij.ml.llm.java.nextEdits.agent.delegation.backend.function

import com.intellij.ml.llm.java.nextEdits.example.parseJava
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.refactoring.suggested.JavaSuggestedRefactoringSupport
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class JavaFunctionDelegationContextTest {

  /** Parses [code] without its `<caret>` marker and looks for the declaration at the marker. */
  private fun declarationAt(code: String): PsiElement? =
    JavaFunctionDelegationContext().findEnclosingDeclaration(
      BackendNextEditRequest(parseJava(code.replace("<caret>", ""))),
      JavaSuggestedRefactoringSupport(),
      code.indexOf("<caret>"),
    )

  @Test
  fun `caret in a method body gives that method`() {
    assertEquals("f", (declarationAt("class A { void f() { int x<caret> = 1; } }") as PsiMethod).name)
    // The caret in nested class B's method g gives g rather than B, A or f, because the walk stops
    // at the closest anchor.
    assertEquals("g", (declarationAt("class A { void f() { } class B { void g() { <caret>} } }") as PsiMethod).name)
  }

  @Test
  fun `caret in the package statement or imports gives null`() {
    // Package and import statements lie outside every class, so walking up from the caret reaches
    // the file without meeting an anchor.
    assertNull(declarationAt("package <caret>p;\nclass A { }"))
    assertNull(declarationAt("package p;\nimport java.<caret>util.List;\nclass A { }"))
  }
}
