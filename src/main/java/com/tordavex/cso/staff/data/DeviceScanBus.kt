package com.tordavex.cso.staff.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Shared flows carrying NFC scan results to interested collectors.
 */
object DeviceScanBus {
    // Colon-separated hex serial of each scanned tag
    private val _nfcSerials = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val nfcSerials: SharedFlow<String> = _nfcSerials.asSharedFlow()

    // Serial paired with the tag key, for login
    private val _nfcLoginScans = MutableSharedFlow<NfcLoginScan>(extraBufferCapacity = 4)
    val nfcLoginScans: SharedFlow<NfcLoginScan> = _nfcLoginScans.asSharedFlow()

    /** Publishes a scanned tag id to both flows without suspending. */
    fun publishNfc(tagId: ByteArray, tagKey: String = "") {
        // Masking keeps negative bytes to two hex digits, so bytes 0x04 and 0xA1 give "04:A1".
        val hex = tagId.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
        // There is no replay, so scans with no collector subscribed are lost, and a full four-slot
        // buffer drops them.
        _nfcSerials.tryEmit(hex)
        _nfcLoginScans.tryEmit(NfcLoginScan(hex, tagKey))
    }
}
