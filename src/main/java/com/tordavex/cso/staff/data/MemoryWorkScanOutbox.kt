/*
 * Queues work scans in a list guarded by the instance lock; each clientScanId is kept once, first
 * copy wins, until remove deletes it.
 */
package com.tordavex.cso.staff.data

class MemoryWorkScanOutbox : WorkScanOutbox {
    override val storageIssue: String? = null
    private val items = mutableListOf<QueuedWorkScan>()

    @Synchronized
    override fun all(): List<QueuedWorkScan> = items.toList()

    /**
     * Usernames match ignoring case, and results run oldest occurredAtMs first.
     */
    @Synchronized
    override fun forUsername(username: String): List<QueuedWorkScan> =
        items.filter { it.username.equals(username, ignoreCase = true) }.sortedBy { it.occurredAtMs }

    @Synchronized
    override fun enqueue(item: QueuedWorkScan) {
        if (items.none { it.clientScanId == item.clientScanId }) {
            items.add(item)
        }
    }

    @Synchronized
    override fun remove(clientScanId: String) {
        items.removeAll { it.clientScanId == clientScanId }
    }
}
