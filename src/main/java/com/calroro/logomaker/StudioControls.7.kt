package com.calroro.logomaker

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
private fun SecondarySheetAction(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick) {
        Text(text)
    }
}

@Composable
private fun EmailDialog(activity: ComposeMainActivity, action: String) {
    val overlays = activity.overlays
    // Prefilled with the pending address, else with the account's email.
    val email = remember {
        mutableStateOf(
            if (activity.auth.isNull("pending_email")) activity.auth.optJSONObject("account")?.optString("email").orEmpty()
            else activity.auth.optString("pending_email")
        )
    }
    val message = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // While a send is in flight the dialog can't be dismissed by tapping outside or Cancel, so the
    // worker's UI callback still finds the dialog it expects.
    AlertDialog(
        onDismissRequest = { if (!sending.value) overlays.setEmailAction(null) },
        containerColor = panel,
        title = { Text(if (action == "verification_resend") "Verify your email" else "Password recovery") },
        text = {
            Column {
                OutlinedTextField(value = email.value, onValueChange = { email.value = it }, singleLine = true)
                if (message.value.isNotEmpty()) Text(message.value)
            }
        },
        confirmButton = {
            Button(enabled = !sending.value && email.value.contains('@'), onClick = {
                sending.value = true
                activity.work.execute {
                    // The GET runs first and its result is discarded; any failure there skips the
                    // POST and lands in the catch like a send failure.
                    try {
                        activity.api.get("/native-account-api.php")
                        // The address is trimmed only here, so the enabled check sees the raw text
                        // and a leading or trailing space doesn't block sending.
                        val result = activity.api.post("/beta-api.php", JSONObject().put("action", action).put("email", email.value.trim()))
                        activity.ui {
                            overlays.setEmailAction(null)
                            // The server's message is shown when present, otherwise a generic
                            // inbox hint.
                            overlays.setConfirmation(StudioConfirmation(
                                "Check your email",
                                result.optString("message", "Check your inbox and spam folder."),
                                "Done",
                                "Close",
                            ) {})
                        }
                    } catch (error: Exception) {
                        // State is only written on the UI thread; resetting sending re-enables
                        // Send so the user can correct the address and retry.
                        activity.ui {
                            message.value = error.message ?: "Could not send email."
                            sending.value = false
                        }
                    }
                }
            }) { Text(if (sending.value) "Sending…" else "Send email") }
        },
        dismissButton = { TextButton(enabled = !sending.value, onClick = { overlays.setEmailAction(null) }) { Text("Cancel") } },
    )
}
