/*
 * Tells whether a match's caret lies in the function's signature or its body.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

/**
 * Where in a function the caret of a [DelegationTriggerMatch] sits.
 */
enum class DelegationTriggerLocation {
  FUNCTION_SIGNATURE,
  FUNCTION_BODY,
}
