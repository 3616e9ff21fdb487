/*
 * Caches one dynamic QR JSON object in a file and returns it only until its embedded expiry
 * passes. Unreadable or expiry-less entries yield null but stay on disk, while expired ones are
 * deleted, and all methods lock the instance.
 */
package com.tordavex.cso.staff.data

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class FileDynamicQrStore(
    private val file: File,
    private val json: Json = attendancePersistenceJson(),
) : DynamicQrStore {
    @Synchronized
    override fun load(nowMs: Long): JsonObject? {
        if (!file.isFile) return null
        val cached = runCatching {
            json.decodeFromString<CachedDynamicQr>(file.readText())
        }.getOrNull() ?: return null
        // bundleExpiresAtMs takes precedence over expiresAtMs. Either may be stored as a JSON
        // string or number, since both are read through the primitive's content text.
        val expiresAtMs = cached.qr["bundleExpiresAtMs"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
            ?: cached.qr["expiresAtMs"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
            ?: return null
        if (expiresAtMs <= nowMs) {
            clear()
            return null
        }
        return cached.qr
    }

    @Synchronized
    override fun save(qr: JsonObject, nowMs: Long) {
        file.atomicWrite(json.encodeToString(CachedDynamicQr(qr, nowMs)))
    }

    @Synchronized
    override fun clear() {
        if (file.exists()) file.delete()
    }
}
