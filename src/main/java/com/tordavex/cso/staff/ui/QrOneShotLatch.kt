package com.tordavex.cso.staff.ui

/**
 * Hands out at most one code per instance; an empty or blank scan is rejected without using up
 * the latch.
 */
class QrOneShotLatch {
    private var consumed = false

    @Synchronized
    fun accept(code: String): String? {
        val normalized = code.trim()
        // Blank input returns null without consuming the latch, so the next real code still gets
        // through.
        return if (normalized.isEmpty() || consumed) null else normalized.also { consumed = true }
    }
}
