package com.intellij.ml.llm.java.nextEdits.agent.delegation.backend

import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTrigger
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerLocation
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerMatch
import com.intellij.ml.llm.nextEdits.backend.diagnostics.BackendNextEditDiagnosticsLogger
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiAnonymousClass
import com.intellij.psi.PsiCodeBlock
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiEmptyStatement
import com.intellij.psi.PsiExpression
import com.intellij.psi.PsiExpressionStatement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLiteralExpression
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiMethodCallExpression
import com.intellij.psi.PsiModifier
import com.intellij.psi.PsiNewExpression
import com.intellij.psi.PsiReferenceExpression
import com.intellij.psi.PsiReturnStatement
import com.intellij.psi.PsiSuperExpression
import com.intellij.psi.PsiThrowStatement
import com.intellij.psi.PsiTypeCastExpression
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.PsiUtilCore
import com.intellij.psi.util.parents

/**
 * Resolves a Java caret offset to a delegation trigger candidate.
 *
 * A valid trigger is a caret in the method signature region or inside the method body
 * of a method that supports delegation (see [supportsDelegation]).
 */
internal class JavaDelegationTrigger : DelegationTrigger {

  /**
   * Returns a [DelegationTriggerMatch] when [caretOffset] is in a supported Java method
   * signature or body span, otherwise `null`.
   */
  override fun findTriggerMatch(psiFile: PsiFile, caretOffset: Int): DelegationTriggerMatch? {
    // Clamping lets any caret value resolve. An offset equal to textLength passes here; the
    // element lookups reject it and fall back to the character before it.
    val clampedOffset = caretOffset.coerceIn(0, psiFile.textLength)
    val method = findMethodAt(psiFile, clampedOffset) ?: run {
      LOG.debug("$LOG_PREFIX trigger=null: no enclosing PsiMethod at offset=$clampedOffset")
      return null
    }
    if (!supportsDelegation(method)) {
      LOG.debug("$LOG_PREFIX trigger=null: method '${method.name}' does not support delegation")
      return null
    }

    val body = method.body ?: run {
      LOG.debug("$LOG_PREFIX trigger=null: method '${method.name}' has no body (e.g. plain interface method)")
      return null
    }
    val lBrace = body.lBrace ?: return null

    val signatureStart = signatureStartOffset(method)
    // bodyStart is just after `{`. bodyEnd is just before `}`, or the block end when `}` is
    // missing in incomplete code.
    val bodyStart = lBrace.textRange.endOffset
    val bodyEnd = body.rBrace?.textRange?.startOffset ?: body.textRange.endOffset

    // The range is inclusive, so a caret right before `}` still counts as being in the body.
    if (clampedOffset !in signatureStart..bodyEnd) {
      LOG.debug("$LOG_PREFIX trigger=null: caret=$clampedOffset outside signature and body range [$signatureStart..$bodyEnd] of '${method.name}'")
      return null
    }

    // A caret right before `{` is in the signature; a caret right after it is in the body.
    val location = if (clampedOffset < bodyStart) {
      DelegationTriggerLocation.FUNCTION_SIGNATURE
    } else {
      DelegationTriggerLocation.FUNCTION_BODY
    }
    // The range ends after `{`, so rawSignature for `void f() {` includes the brace.
    val signatureRange = TextRange(signatureStart, bodyStart)
    val bodyIsEmpty = isEffectivelyEmpty(body)
    val bodyMarkerLineBreaks = DelegationTriggerMatch.countLineBreaks(psiFile.text, TextRange(bodyStart, bodyEnd))
    LOG.debug("$LOG_PREFIX trigger=$location (bodyIsEmpty=$bodyIsEmpty) for method '${method.name}'")

    return DelegationTriggerMatch(
      location = location,
      signatureRange = signatureRange,
      rawSignature = signatureRange.substring(psiFile.text),
      bodyIsEmpty = bodyIsEmpty,
      bodyMarkerLineBreaks = bodyMarkerLineBreaks,
    )
  }

  /**
   * Finds the enclosing [PsiMethod] for the current caret offset, falling back to the element
   * just before the caret and then to the nearest non-whitespace element before it.
   */
  private fun findMethodAt(psiFile: PsiFile, caretOffset: Int): PsiMethod? {
    // The caret often sits just after a token, such as after `}` or at the end of the file, where
    // the element at the offset is whitespace outside the method. So try offset - 1, then the
    // nearest non-whitespace element before it.
    methodAt(psiFile, caretOffset)?.let { return it }
    val previousElement = elementAtOffset(psiFile, caretOffset - 1)
    previousElement?.let(::methodAt)?.let { return it }
    return previousElement
      ?.let(PsiTreeUtil::skipWhitespacesBackward)
      ?.let(::methodAt)
  }

  private fun methodAt(psiFile: PsiFile, offset: Int): PsiMethod? =
    elementAtOffset(psiFile, offset)?.let(::methodAt)

  private fun elementAtOffset(psiFile: PsiFile, offset: Int): PsiElement? {
    // getElementAtOffset needs an offset in [0, textLength). The offset - 1 lookup at caret 0
    // gives -1 and yields null.
    if (offset !in 0 until psiFile.textLength) return null
    return PsiUtilCore.getElementAtOffset(psiFile, offset)
  }

  /**
   * This returns the innermost method that has a name identifier, so a caret inside a local or
   * inner class method picks that method.
   */
  private fun methodAt(element: PsiElement): PsiMethod? =
    element.parents(true)
      .filterIsInstance<PsiMethod>()
      .firstOrNull { it.nameIdentifier != null }

  private fun signatureStartOffset(method: PsiMethod): Int {
    // Leading comments, including a doc comment, are skipped, so the signature starts at the
    // modifier list. If every child is a comment or whitespace, it falls back to the method start.
    val firstSignatureElement = generateSequence(method.firstChild) { it.nextSibling }
      .firstOrNull { it !is PsiComment && it !is PsiWhiteSpace }
      ?: method
    return firstSignatureElement.textRange.startOffset
  }

  /**
   * Filters methods that are unsupported for delegation.
   */
  private fun supportsDelegation(method: PsiMethod): Boolean {
    // Abstract and native methods have no body to fill. Constructors, anonymous class methods and
    // annotation members are rejected. A method with no containing class is allowed.
    if (method.hasModifierProperty(PsiModifier.ABSTRACT)) return false
    if (method.hasModifierProperty(PsiModifier.NATIVE)) return false
    if (method.isConstructor) return false

    val containingClass = method.containingClass ?: return true
    if (containingClass is PsiAnonymousClass) return false
    return !containingClass.isAnnotationType
  }

  /**
   * A body counts as "empty" if, between the braces, there are only
   * whitespace / comments / empty statements (`;`) / placeholder statements.
   */
  private fun isEffectivelyEmpty(body: PsiCodeBlock): Boolean {
    val lBrace = body.lBrace ?: return false
    var sibling: PsiElement? = lBrace.nextSibling
    val rBrace = body.rBrace

    // Only direct children between the braces are checked, so a nested block or any other
    // statement makes the body non-empty. Without `}`, the walk runs to the last child.
    while (sibling != null && sibling != rBrace) {
      val isIgnoredContent =
        sibling is PsiWhiteSpace || sibling is PsiComment || sibling is PsiEmptyStatement
      if (!isIgnoredContent && !isPlaceholderStatement(sibling)) return false
      sibling = sibling.nextSibling
    }
    return true
  }

  /**
   * Placeholder statements allowed to be treated as empty body content.
   */
  private fun isPlaceholderStatement(element: PsiElement): Boolean =
    when (element) {
      is PsiThrowStatement -> isPlaceholderThrowStatement(element)
      is PsiReturnStatement -> isPlaceholderReturnStatement(element) || isMatchingSuperCallReturn(element)
      is PsiExpressionStatement -> isTodoCallStatement(element) || isMatchingSuperCallExpression(element)
      else -> false
    }

  /**
   * Returns true if [statement] throws a common placeholder API:
   * - generated stubs: UnsupportedOperationException, NotImplementedError/Exception
   * - message-based stubs: RuntimeException/IllegalStateException with a TODO/not-implemented message
   */
  private fun isPlaceholderThrowStatement(statement: PsiThrowStatement): Boolean {
    val newExpr = statement.exception as? PsiNewExpression ?: return false
    val refName = newExpr.classReference?.referenceName ?: return false
    // Only the simple reference name is compared, so `java.lang.RuntimeException` and any
    // same-named class match.
    if (refName in PLACEHOLDER_EXCEPTION_NAMES) return true
    if (refName !in MESSAGE_BASED_PLACEHOLDER_EXCEPTION_NAMES) return false

    // Only a literal first argument is read; a concatenated or constant message does not count.
    val messageLiteral = newExpr.argumentList
      ?.expressions
      ?.firstOrNull() as? PsiLiteralExpression
      ?: return false
    val message = (messageLiteral.value as? String)?.uppercase() ?: return false
    return "TODO" in message || "NOT IMPLEMENTED" in message
  }

  /**
   * Returns true for a bare `return` and for returns of default values:
   * `null`, zero, `false`, `'\0'`, empty strings, and casts around those defaults.
   */
  private fun isPlaceholderReturnStatement(statement: PsiReturnStatement): Boolean {
    val returnValue = statement.returnValue ?: return true
    return isDefaultValueLiteral(returnValue)
  }

  /**
   * Checks whether [expression] is a recognizable placeholder default value, including casts.
   */
  private fun isDefaultValueLiteral(expression: PsiExpression): Boolean {
    if (expression is PsiLiteralExpression) {
      return when (val value = expression.value) {
        // A literal's value is also null when it cannot be evaluated, so the text check keeps only
        // `null` itself.
        null -> expression.text == "null"
        is Number -> value.toDouble() == 0.0
        is Boolean -> !value
        is Char -> value == '\u0000'
        is String -> value.isEmpty()
        else -> false
      }
    }
    if (expression is PsiTypeCastExpression) {
      // Casts are unwrapped recursively, for example `(Object) (String) null`.
      return isDefaultValueLiteral(expression.operand ?: return false)
    }
    return false
  }

  /**
   * Returns true for calls of a method named `TODO` (case-insensitive), like `TODO()` / `TODO("...")`.
   */
  private fun isTodoCallStatement(statement: PsiExpressionStatement): Boolean {
    val methodCall = statement.expression as? PsiMethodCallExpression ?: return false
    val refName = methodCall.methodExpression.referenceName ?: return false
    return refName.equals("TODO", ignoreCase = true)
  }

  /**
   * Returns true if [statement] returns a `super` call forwarding all enclosing parameters
   * in order.
   */
  private fun isMatchingSuperCallReturn(statement: PsiReturnStatement): Boolean {
    val valueCall = statement.returnValue as? PsiMethodCallExpression ?: return false
    return isSuperCallMatchingEnclosingMethod(valueCall)
  }

  /**
   * Returns true if [statement] is an expression statement with a `super` call matching
   * the enclosing method signature.
   */
  private fun isMatchingSuperCallExpression(statement: PsiExpressionStatement): Boolean {
    val expr = statement.expression as? PsiMethodCallExpression ?: return false
    return isSuperCallMatchingEnclosingMethod(expr)
  }

  /**
   * Checks that [call] is `super.method(p1, p2, ...)` where:
   * - called method name equals enclosing method name;
   * - args list size equals enclosing parameters size;
   * - each arg resolves to the same parameter in order.
   */
  private fun isSuperCallMatchingEnclosingMethod(call: PsiMethodCallExpression): Boolean {
    // This is the nearest enclosing method, so a call inside a lambda is checked against that
    // method.
    val enclosingMethod = PsiTreeUtil.getParentOfType(call, PsiMethod::class.java) ?: return false

    val qualifier = call.methodExpression.qualifierExpression
    if (qualifier !is PsiSuperExpression) return false

    if (call.methodExpression.referenceName != enclosingMethod.name) return false

    val args = call.argumentList.expressions
    val params = enclosingMethod.parameterList.parameters
    if (args.size != params.size) return false

    // Each argument must be a plain reference to the parameter at the same position. For `f(a,
    // b)`, `super.f(b, a)` fails. Overloads are not checked beyond name and argument count.
    return args.indices.all { i ->
      val ref = args[i] as? PsiReferenceExpression ?: return@all false
      ref.resolve() == params[i]
    }
  }

  companion object {
    private val LOG = BackendNextEditDiagnosticsLogger(Logger.getInstance(JavaDelegationTrigger.Companion::class.java))

    private const val LOG_PREFIX = "JavaDelegationTrigger"
  }
}

/**
 * A throw of any of these counts as a placeholder, whatever its message.
 */
internal val PLACEHOLDER_EXCEPTION_NAMES = setOf(
  "UnsupportedOperationException",
  "NotImplementedError",
  "NotImplementedException",
)

internal val MESSAGE_BASED_PLACEHOLDER_EXCEPTION_NAMES = setOf(
  "RuntimeException",
  "IllegalStateException",
)
