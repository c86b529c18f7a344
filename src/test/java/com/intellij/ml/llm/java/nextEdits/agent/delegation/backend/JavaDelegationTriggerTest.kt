/*
 * Checks JavaDelegationTrigger on small Java sources parsed through the shared example
 * environment. It covers signature versus body carets, which bodies count as empty, which methods
 * and places give no match, and incomplete code with out-of-range offsets. Each source marks the
 * caret with <caret>, which matchAt removes before parsing. The marker's index equals the caret
 * offset in the stripped text, because nothing before the marker changes.
 */
package com.intellij.ml.llm.java.nextEdits.agent.delegation.backend

import com.intellij.ml.llm.java.nextEdits.example.parseJava
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerLocation.FUNCTION_BODY
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerLocation.FUNCTION_SIGNATURE
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerMatch
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class JavaDelegationTriggerTest {

  /** Parses [code] without its `<caret>` marker and looks for a match at the marker. */
  private fun matchAt(code: String): DelegationTriggerMatch? =
    JavaDelegationTrigger().findTriggerMatch(parseJava(code.replace("<caret>", "")), code.indexOf("<caret>"))

  @Test
  fun `caret in a method's signature or body matches`() {
    // The caret right after the name f lies in the signature. rawSignature starts at the
    // modifiers, leaves out the Javadoc, and ends with the body's "{".
    val signature = matchAt("class A {\n  /** Doc. */\n  public int f<caret>(int a) {\n    return a;\n  }\n}")!!
    assertEquals(FUNCTION_SIGNATURE, signature.location)
    assertEquals("public int f(int a) {", signature.rawSignature)
    assertFalse(signature.bodyIsEmpty)

    val body = matchAt("class A {\n  public int f(int a) {\n    return <caret>a;\n  }\n}")!!
    assertEquals(FUNCTION_BODY, body.location)
    // The two breaks are the one after "{" and the one after "return a;", before the closing
    // brace.
    assertEquals(2, body.bodyMarkerLineBreaks)
  }

  @Test
  fun `bodies of comments, semicolons and placeholders are empty, others are not`() {
    // The caret sits right after the body's "{", so every case is a body match. The super calls
    // pass the parameters a and b in their declared order.
    fun bodyIsEmpty(body: String) =
      matchAt("class A extends B {\n  Object f(int a, int b) {<caret>\n    $body\n  }\n}")!!.bodyIsEmpty
    listOf(
      "// later\n ; /* more */ ;",
      "throw new UnsupportedOperationException();",
      "throw new RuntimeException(\"Todo: write it\");",
      "return null;",
      "return 0;",
      "return false;",
      "return \"\";",
      "return (String) null;",
      "TODO();",
      "return super.f(a, b);",
      "super.f(a, b);",
    ).forEach { assertTrue(bodyIsEmpty(it), it) }
    listOf(
      "return a + b;",
      "throw new RuntimeException(\"broken\");",
      "return super.f(b, a);",
    ).forEach { assertFalse(bodyIsEmpty(it), it) }
  }

  @Test
  fun `methods that cannot be delegated and carets outside methods give null`() {
    // The cases cover abstract, native, constructor, anonymous-class, annotation-type and
    // body-less methods, plus a caret inside a field.
    listOf(
      "abstract class A { abstract void f() {<caret> } }",
      "class A { native void f() {<caret> } }",
      "class A { A() {<caret> } }",
      "class A { Runnable r = new Runnable() { public void run() {<caret> } }; }",
      "@interface A { static int f() {<caret> } }",
      "interface A { void f(<caret>); }",
      "class A { int x<caret>; void f() { } }",
    ).forEach { assertNull(matchAt(it), it) }
  }

  @Test
  fun `incomplete code matches at the end and out of range carets are clamped`() {
    // The source ends inside the body with no closing braces, so the parse is incomplete.
    val incomplete = "class A {\n  void f() {\n    int x = 1;\n"
    val psiFile = parseJava(incomplete)
    val trigger = JavaDelegationTrigger()
    assertEquals(FUNCTION_BODY, trigger.findTriggerMatch(psiFile, incomplete.length)?.location)
    // An offset five past the end gives the same body match as the end itself.
    assertEquals(FUNCTION_BODY, trigger.findTriggerMatch(psiFile, incomplete.length + 5)?.location)
    // The offset -3 is treated as the start, which lies in the signature of "void f".
    assertEquals(FUNCTION_SIGNATURE, trigger.findTriggerMatch(parseJava("void f() { }"), -3)?.location)
  }
}
