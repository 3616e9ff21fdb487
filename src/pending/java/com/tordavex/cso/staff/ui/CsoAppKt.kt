package com.tordavex.cso.staff.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.ui.theme.csoActionBlue

// Login screen body: a scrollable column with the NFC button, the credential fields,
// the sign-in button and the build label.
@Composable
private fun BoxWithConstraintsScope.LoginScreenBody(
    state: CsoUiState,
    onNfcLogin: () -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    onSignIn: (String, String) -> Unit,
    nfcScanning: MutableState<Boolean>
) {
    // Top padding scales with the box: 10% of maxHeight, so an 800dp box gets 80dp. Scroll comes
    // before padding, so the padding scrolls with the content and the column stays reachable on
    // short screens or with the keyboard open.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
            .padding(top = maxHeight * 0.1f, bottom = 24.dp)
    ) {
        // The same callback both starts and cancels a scan. It runs before the flag flips, so it
        // sees the state from before the tap. Disabled while a sign-in is loading.
        Button(
            onClick = {
                onNfcLogin()
                nfcScanning.value = !nfcScanning.value
            },
            modifier = Modifier.fillMaxWidth().height(58.dp),
            enabled = !state.loading,
            shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.buttonColors(containerColor = csoActionBlue)
        ) {
            Text(
                text = csoText(if (nfcScanning.value) "CANCEL NFC SCAN" else "NFC LOGIN"),
                fontWeight = FontWeight.Black
            )
        }
        Spacer(Modifier.height(10.dp))
        // The hint text and its color follow nfcScanning, like the button label above.
        Text(
            text = if (nfcScanning.value) {
                csoText("Hold your personal NFC chip near the phone.")
            } else {
                csoText("Use an NFC credential enabled by your company.")
            },
            color = if (nfcScanning.value) csoActionBlue else Color.Gray,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(24.dp))
        WelcomeLogo(72.dp)
        Spacer(Modifier.height(18.dp))
        Text(
            text = csoText("CSO Staff"),
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.displaySmall
        )
        Text(
            text = csoText("Sign in to your company workspace."),
            color = Color.Gray,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(28.dp))
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("E-Mail") },
            singleLine = true
        )
        Spacer(Modifier.height(10.dp))
        // The mask changes only what is drawn; password.value holds the plain text.
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        // Shown only when state.error is non-null, translated into state.language.
        state.error?.let { error ->
            InlineMessage(csoCopy(loginErrorMessage(error), state.language), true)
        }
        Spacer(Modifier.height(14.dp))
        // Enabled only when both fields hold a non-whitespace character and nothing is loading.
        // The values are passed as typed, without trimming.
        Button(
            onClick = { onSignIn(email.value, password.value) },
            modifier = Modifier.fillMaxWidth().height(54.dp),
            enabled = email.value.isNotBlank() && password.value.isNotBlank() && !state.loading,
            shape = RoundedCornerShape(6.dp)
        ) {
            // The spinner replaces the label, so the button keeps its 54dp height while loading.
            if (state.loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                Text(text = csoText("SIGN IN"), fontWeight = FontWeight.Black)
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = "CSO Android 1.0.64 (64)",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = Color.Gray,
            fontWeight = FontWeight.SemiBold
        )
    }
}
