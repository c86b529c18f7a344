@file:JvmName("JavaDelegationTriggerKt")

package com.intellij.ml.llm.java.nextEdits.agent.delegation.backend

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
