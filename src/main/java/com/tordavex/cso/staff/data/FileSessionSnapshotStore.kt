/*
 * Persists the latest SessionResponse with its save time and returns it only while it is between
 * zero and maximumAgeMs old, which is 48 hours by default. Parse failures return null and leave
 * the file in place.
 */
package com.tordavex.cso.staff.data

import java.io.File
import kotlinx.serialization.json.Json

class FileSessionSnapshotStore(
    private val file: File,
    private val maximumAgeMs: Long = 48 * 60 * 60_000,
    private val json: Json = attendancePersistenceJson(),
) : SessionSnapshotStore {
    @Synchronized
    override fun load(nowMs: Long): SessionResponse? {
        if (!file.isFile) return null
        val cached = runCatching {
            json.decodeFromString<CachedSessionSnapshot>(file.readText())
        }.getOrNull() ?: return null
        val ageMs = nowMs - cached.savedAtMs
        // A savedAtMs later than nowMs gives a negative age, so a clock moved backwards also
        // discards the snapshot.
        if (ageMs !in 0..maximumAgeMs) {
            clear()
            return null
        }
        return cached.response
    }

    @Synchronized
    override fun save(response: SessionResponse, nowMs: Long) {
        file.atomicWrite(json.encodeToString(CachedSessionSnapshot(response = response, savedAtMs = nowMs)))
    }

    @Synchronized
    override fun clear() {
        if (file.exists()) file.delete()
    }
}
