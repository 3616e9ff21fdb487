/*
 * Saves a feedback session stamped with today's date and with trimmed title and transcript,
 * uploads audio only if bytes are given, then returns a freshly fetched performance period for the
 * key.
 */
package com.tordavex.cso.staff.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.serialization.json.JsonObject

internal suspend fun saveFeedbackSessionStep(
    api: CsoApi,
    sessionId: String,
    personId: String,
    title: String,
    transcript: String,
    periodKey: String,
    audioBytes: ByteArray?,
): JsonObject {
    val request = FeedbackSessionWriteRequest(
        id = sessionId,
        personId = personId,
        date = SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(Date()),
        title = title.trim(),
        transcript = transcript.trim(),
        periodKey = periodKey,
    )
    api.saveFeedbackSession(request)

    if (audioBytes != null) {
        val fileName = "$sessionId.m4a"
        api.uploadFeedbackAudio(personId, sessionId, fileName, "audio/mp4", audioBytes)
    }

    return api.performancePeriod(periodKey)
}
