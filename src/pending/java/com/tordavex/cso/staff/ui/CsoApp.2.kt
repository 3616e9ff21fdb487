package com.tordavex.cso.staff.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tordavex.cso.staff.data.AndroidUpdateRequirement
import com.tordavex.cso.staff.ui.theme.csoActionBlue

@Composable
private fun AndroidUpdateScreen(
    requirement: AndroidUpdateRequirement,
    language: String,
) {
    val context = LocalContext.current
    // Only the exact value "AR" selects Arabic text; any other value, including lowercase "ar",
    // shows English.
    val isArabic = language == "AR"

    // Opens the link in an outside app; a failure to start it is ignored.
    fun openUrl(value: String) {
        runCatching {
            // NEW_TASK lets the start succeed even when the context from LocalContext is not an
            // Activity.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(value))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    // Status bar padding is applied before scrolling, so content never slides under the bar. The
    // scroll keeps the buttons reachable on short screens or with large fonts. The inner padding
    // scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The icon is decorative, so screen readers skip it and read the heading instead.
        Icon(
            Icons.Default.Security,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = csoActionBlue,
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text = if (isArabic) "\u064a\u062c\u0628 \u062a\u062d\u062f\u064a\u062b \u062a\u0637\u0628\u064a\u0642 CSO" else "CSO APP UPDATE REQUIRED",
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = if (isArabic)
                "\u0647\u0630\u0647 \u0627\u0644\u0646\u0633\u062e\u0629 \u0642\u062f\u064a\u0645\u0629 \u0648\u0642\u062f \u0644\u0627 \u064a\u0639\u0645\u0644 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062d\u0636\u0648\u0631 \u0639\u0628\u0631 QR \u0623\u0648 NFC \u0628\u0634\u0643\u0644 \u0635\u062d\u064a\u062d. \u062b\u0628\u0651\u062a \u0627\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u062d\u0627\u0644\u064a\u0629 \u0642\u0628\u0644 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644."
            else
                "This version is old and QR/NFC attendance may not work correctly. Install the current version before signing in.",
            color = Color.DarkGray,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = "Installed 1.0.64 (64)  \u2022  Required ${requirement.minimumVersion} (${requirement.minimumBuild})",
            color = Color.Gray,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(24.dp))
        // This button is always shown. If updateUrl cannot be opened, the tap does nothing because
        // openUrl swallows the failure.
        Button(
            onClick = { openUrl(requirement.updateUrl) },
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp),
            shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.buttonColors(containerColor = csoActionBlue),
        ) {
            Text(
                text = if (isArabic) "\u062a\u0646\u0632\u064a\u0644 \u0627\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u062d\u0627\u0644\u064a\u0629" else "DOWNLOAD CURRENT VERSION",
                fontWeight = FontWeight.Black,
            )
        }
        // The second button appears only when fallbackUrl has non-whitespace text.
        if (requirement.fallbackUrl.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = { openUrl(requirement.fallbackUrl) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(6.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF20B85A)),
            ) {
                // The Arabic label is fixed and ignores fallbackChannel. The English label uses
                // fallbackChannel, or "WHATSAPP GROUP" when it is blank.
                Text(
                    text = if (isArabic) "\u0641\u062a\u062d \u0645\u062c\u0645\u0648\u0639\u0629 \u0648\u0627\u062a\u0633\u0627\u0628" else "OPEN ${requirement.fallbackChannel.ifBlank { "WHATSAPP GROUP" }}",
                    fontWeight = FontWeight.Black,
                )
            }
        }
    }
}
