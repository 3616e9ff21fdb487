package com.tordavex.cso.staff

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.content.IntentCompat
import com.tordavex.cso.staff.data.CsoRuntime
import com.tordavex.cso.staff.data.DeviceScanBus
import com.tordavex.cso.staff.data.TicketRouteBus
import com.tordavex.cso.staff.ui.CsoApp
import com.tordavex.cso.staff.ui.theme.CsoTheme

// The app's one screen. It also hands the device's inputs to the app: NFC tags go to
// DeviceScanBus, a ticket id from a notification tap goes to TicketRouteBus.
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model reads its stores from CsoRuntime when it is created, so the file-backed
        // stores must be in place first.
        CsoRuntime.initialize(this)
        enableEdgeToEdge()
        setContent { CsoTheme { CsoApp() } }
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Reader mode keeps tags with this screen while it is in front; devices without NFC have
        // no adapter. NDEF is read during discovery so the chip's key comes with the tag.
        NfcAdapter.getDefaultAdapter(this)?.enableReaderMode(
            this,
            { tag -> publishTag(tag.id, Ndef.get(tag)?.cachedNdefMessage?.let { listOf(it) }) },
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V,
            null,
        )
    }

    override fun onPause() {
        NfcAdapter.getDefaultAdapter(this)?.disableReaderMode(this)
        super.onPause()
    }

    // A launch or new intent: a ticket id from a notification, or a tag the system dispatched.
    internal fun handleIntent(intent: Intent) {
        TicketRouteBus.publish(intent.getStringExtra(TicketNotifications.EXTRA_TICKET_ID))
        if (intent.action !in nfcActions) return
        val tag = IntentCompat.getParcelableExtra(intent, NfcAdapter.EXTRA_TAG, Tag::class.java)
        val id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID) ?: tag?.id ?: return
        val messages = IntentCompat.getParcelableArrayExtra(intent, NfcAdapter.EXTRA_NDEF_MESSAGES, NdefMessage::class.java)
        publishTag(id, messages?.filterIsInstance<NdefMessage>())
    }

    private companion object {
        val nfcActions = setOf(NfcAdapter.ACTION_NDEF_DISCOVERED, NfcAdapter.ACTION_TECH_DISCOVERED, NfcAdapter.ACTION_TAG_DISCOVERED)

        // The chip's key is the text of its first NDEF text record; a chip without one has "".
        fun publishTag(id: ByteArray, messages: List<NdefMessage>?) {
            val record = messages?.firstOrNull()?.records?.firstOrNull {
                it.tnf == NdefRecord.TNF_WELL_KNOWN && it.type.contentEquals(NdefRecord.RTD_TEXT)
            }
            DeviceScanBus.publishNfc(id, record?.let(::textOf).orEmpty())
        }

        // NFC Forum text record: a status byte (bit 7 = UTF-16, bits 0-5 = language code length),
        // the language code, then the text.
        fun textOf(record: NdefRecord): String {
            val payload = record.payload
            if (payload.isEmpty()) return ""
            val status = payload[0].toInt()
            val start = 1 + (status and 0x3F)
            val charset = if (status and 0x80 != 0) Charsets.UTF_16 else Charsets.UTF_8
            return if (start > payload.size) "" else String(payload, start, payload.size - start, charset)
        }
    }
}
