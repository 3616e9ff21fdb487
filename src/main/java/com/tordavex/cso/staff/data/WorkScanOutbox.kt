/*
 * Declares a queue of work scans that can be listed whole or per username, and whose entries are
 * removed by clientScanId.
 */
package com.tordavex.cso.staff.data

interface WorkScanOutbox {
  val storageIssue: String?
  fun all(): List<QueuedWorkScan>
  fun forUsername(username: String): List<QueuedWorkScan>
  fun enqueue(item: QueuedWorkScan)
  fun remove(clientScanId: String)
}
