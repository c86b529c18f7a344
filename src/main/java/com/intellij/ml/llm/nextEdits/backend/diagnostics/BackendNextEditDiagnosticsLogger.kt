/*
 * Passes backend debug messages unchanged to the given Logger, which decides whether debug output
 * appears.
 */
package com.intellij.ml.llm.nextEdits.backend.diagnostics

import com.intellij.openapi.diagnostic.Logger

/**
 * Diagnostics of the next edits backend, written through a platform [Logger].
 */
class BackendNextEditDiagnosticsLogger(private val logger: Logger) {

  fun debug(message: String) {
    logger.debug(message)
  }
}
