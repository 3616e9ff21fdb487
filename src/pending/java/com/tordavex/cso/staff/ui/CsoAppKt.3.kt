package com.tordavex.cso.staff.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordavex.cso.staff.ui.theme.csoActionBlue
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

@Composable
private fun InlineMessage(message: String, error: Boolean) {
    Text(
        message,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).background(if (error) Color(0xFFFFE7E7) else Color(0xFFE9F3FF), RoundedCornerShape(5.dp)).padding(12.dp),
        color = if (error) MaterialTheme.colorScheme.error else csoActionBlue,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Unknown codes are shown as the raw code.
 */
private fun loginErrorMessage(code: String): String = when (code) {
    "nfc_login_forbidden" ->
        "NFC login is available only for Alex, Blair, Casey and Drew."
    "nfc_login_not_registered" ->
        "This personal chip is not assigned. Contact Sam Rivera, who can assign it in Software Admin."
    "nfc_login_key_invalid" ->
        "The NFC chip key is missing or invalid. Sam Rivera must program this chip again."
    "nfc_login_unavailable" ->
        "NFC login is temporarily unavailable."
    "invalid_personal_nfc_tag" ->
        "This is not a personal login chip. Use the employee's own NFC chip."
    "invalid_credentials" ->
        "Invalid username or password."
    "nfc_tag_already_registered" ->
        "This NFC chip is already registered to another account."
    else -> code
}

// Walks the ContextWrapper chain up to the hosting Activity, if any.
private fun Context.findActivity(): Activity? {
    var current = this
    // Stops at the first context that is not a wrapper and returns null, since no Activity lies
    // beneath it.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Null when the key is absent, holds an object or array, or holds JSON null.
 */
private fun JsonObject.text(name: String): String? =
    (this[name] as? JsonPrimitive)?.contentOrNull

/**
 * A JSON null primitive has no content, so it falls through to toString and shows as "null".
 * Objects and arrays show as their JSON text.
 */
private fun primitiveText(value: JsonElement): String =
    (value as? JsonPrimitive)?.contentOrNull ?: value.toString()

// Turns snake_case and camelCase keys into readable labels.
private fun String.humanize(): String {
    // Inserts a space only where a lowercase letter meets an uppercase one, so "orderTotal"
    // becomes "Order Total" and "order_total" becomes "Order total". Locale.ROOT keeps the capital
    // letter the same whatever the device language.
    val spaced = replace('_', ' ').replace(Regex("([a-z])([A-Z])"), "$1 $2")
    return spaced.replaceFirstChar { it.uppercase(Locale.ROOT) }
}
