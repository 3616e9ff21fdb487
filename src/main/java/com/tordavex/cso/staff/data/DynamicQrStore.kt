/*
 * Contract for keeping one JSON QR object; load and save default nowMs to the system clock.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

interface DynamicQrStore {
    fun load(nowMs: Long = System.currentTimeMillis()): JsonObject?

    fun save(
        qr: JsonObject,
        nowMs: Long = System.currentTimeMillis(),
    )

    fun clear()
}
