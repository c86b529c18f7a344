/*
 * Holds a trigger match as plain data, so two matches are equal only when all five fields are.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

import com.intellij.openapi.util.TextRange

/**
 * A caret in a function that can be delegated.
 *
 * @property signatureRange the signature's range in the file, up to and including the body's `{`
 * @property rawSignature the file's text in [signatureRange]
 * @property bodyIsEmpty whether the body holds nothing but comments, `;` or placeholders
 * @property bodyMarkerLineBreaks the number of line breaks between the body's braces
 */
data class DelegationTriggerMatch(
  val location: DelegationTriggerLocation,
  val signatureRange: TextRange,
  val rawSignature: String,
  val bodyIsEmpty: Boolean,
  val bodyMarkerLineBreaks: Int,
) {
  /**
   * countLineBreaks counts '\n' over the half-open range [start, end). For example, the body "{\n
   * return a;\n  }" gives 2. A "\r\n" counts once, a lone '\r' does not count, an empty range
   * gives 0, and an end past the text's length throws.
   */
  companion object {
    /**
     * Counts the line breaks of [text] inside [range].
     */
    fun countLineBreaks(text: String, range: TextRange): Int =
      (range.startOffset until range.endOffset).count { text[it] == '\n' }
  }
}
