/*
 * Holds at most one dynamic QR JSON object in memory, which load returns only while its expiry is
 * later than the given time; save replaces it and clear drops it.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class MemoryDynamicQrStore : DynamicQrStore {
    private var cached: CachedDynamicQr? = null

    override fun load(nowMs: Long): JsonObject? {
        val qr = cached?.qr ?: return null
        // Prefer the bundle expiry, fall back to the code's own expiry.
        val expiresAtMs = qr["bundleExpiresAtMs"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
            ?: qr["expiresAtMs"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
            ?: 0L
        // A missing or non-numeric expiry becomes 0, so the object is withheld for any nowMs of
        // zero or more; equal times also withhold it.
        return qr.takeIf { expiresAtMs > nowMs }
    }

    override fun save(qr: JsonObject, nowMs: Long) {
        cached = CachedDynamicQr(qr = qr, savedAtMs = nowMs)
    }

    override fun clear() {
        cached = null
    }
}
