/*
 * Closes a SecurePdfDocument and swallows any exception that closing throws.
 */
package com.tordavex.cso.staff.ui

internal class SecurePdfDocumentCloser(
  private val closingDocument: SecurePdfDocument,
) {
  suspend fun close() {
    runCatching { closingDocument.close() }
  }
}
