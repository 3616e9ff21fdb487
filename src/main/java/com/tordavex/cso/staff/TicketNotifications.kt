package com.tordavex.cso.staff

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.tordavex.cso.staff.ui.localizedTicketBody
import com.tordavex.cso.staff.ui.localizedTicketTitle
import com.tordavex.cso.staff.ui.text
import java.util.Locale
import kotlinx.serialization.json.JsonObject

// Local notification for a ticket newly assigned to the signed-in user; tapping it opens the
// ticket through MainActivity.
object TicketNotifications {
    const val EXTRA_TICKET_ID = "ticketId"
    private const val CHANNEL_ID = "cso_tickets"

    fun show(context: Context, ticket: JsonObject) {
        val id = ticket.text("id") ?: return
        // The notification sits in the system UI, so it follows the device language.
        val language = Locale.getDefault().language
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Tickets", NotificationManager.IMPORTANCE_HIGH))
        val open = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_TICKET_ID, id)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // One request code per ticket, so each notification keeps its own ticket id.
        val pending = PendingIntent.getActivity(context, id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.cso_logo)
            .setContentTitle(ticket.localizedTicketTitle(language))
            .setContentText(ticket.localizedTicketBody(language))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Without the notification permission the system refuses the post; the ticket still
        // shows in the app.
        runCatching { NotificationManagerCompat.from(context).notify(id.hashCode(), notification) }
    }
}
