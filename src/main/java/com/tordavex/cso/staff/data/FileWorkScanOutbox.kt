/*
 * Keeps an in-memory list of queued work scans, sorted by occurrence time and unique by
 * clientScanId, and mirrors it to a JSON file on every change. The file is read once at
 * construction. A corrupt file is copied aside, the outbox starts empty, and storageIssue reports
 * the problem. Each mutation changes memory first and then writes the file; if the write throws,
 * it undoes the memory change and rethrows.
 */
package com.tordavex.cso.staff.data

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class FileWorkScanOutbox(
    private val file: File,
    private val json: Json = attendancePersistenceJson(),
) : WorkScanOutbox {
    /**
     * Only the initial load sets this, and nothing resets it, so it lasts for the instance's
     * lifetime.
     */
    private var storageIssueValue: String? = null
    /**
     * This must come after storageIssueValue, because load() assigns that field during
     * construction and initializers run in declaration order.
     */
    private val items = load().toMutableList()

    override val storageIssue: String?
        @Synchronized get() = storageIssueValue

    @Synchronized
    override fun all(): List<QueuedWorkScan> = items.toList()

    @Synchronized
    override fun forUsername(username: String): List<QueuedWorkScan> = items
        .filter { it.username.equals(username, ignoreCase = true) }
        .sortedBy { it.occurredAtMs }

    @Synchronized
    override fun enqueue(item: QueuedWorkScan) {
        // A duplicate ID returns without error, so enqueuing a retried scan again changes nothing.
        if (items.any { it.clientScanId == item.clientScanId }) return
        items += item
        items.sortBy { it.occurredAtMs }
        runCatching { persist() }
            .onFailure { items.removeAll { queued -> queued.clientScanId == item.clientScanId }; throw it }
    }

    @Synchronized
    override fun remove(clientScanId: String) {
        // This copy lets a failed write restore the exact previous list and its order.
        val before = items.toList()
        if (!items.removeAll { it.clientScanId == clientScanId }) return
        runCatching { persist() }
            .onFailure { items.clear(); items += before; throw it }
    }

    private fun load(): List<QueuedWorkScan> {
        if (!file.isFile) return emptyList()
        return runCatching {
            json.decodeFromString(
                ListSerializer(QueuedWorkScan.serializer()),
                file.readText(),
            )
        }.getOrElse {
            // Keep a copy of the unreadable file before starting with an empty outbox.
            val quarantine = File(file.parentFile, "${file.name}.corrupt-${System.currentTimeMillis()}")
            runCatching {
                file.parentFile?.mkdirs()
                Files.copy(file.toPath(), quarantine.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            storageIssueValue = "Attendance outbox recovery is required. The unreadable file was preserved."
            emptyList()
        }.toMutableList()
    }

    private fun persist() {
        file.atomicWrite(json.encodeToString(ListSerializer(QueuedWorkScan.serializer()), items))
    }
}
