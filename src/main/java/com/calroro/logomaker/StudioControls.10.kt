package com.calroro.logomaker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Building blocks of the password reset dialog.
private fun resetDialogDismiss(controller: StudioOverlayController, state: MutableState<Boolean>) {
    // Dismissing from outside the dialog is ignored while a save is in flight, so the token stays
    // for the running request.
    if (!state.value) controller.resetToken = null
}

@Composable
private fun resetDialogConfirmButton(
    activity: ComposeMainActivity,
    token: String,
    controller: StudioOverlayController,
    resetLoading: MutableState<Boolean>,
    resetPassword: MutableState<String>,
    resetConfirm: MutableState<String>,
    resetError: MutableState<String>,
    resetUsername: MutableState<String>,
) {
    Button(
        onClick = {
            resetLoading.value = true
            activity.work.execute {
                submitPasswordReset(activity, token, resetPassword, resetConfirm, controller, resetError, resetUsername, resetLoading)
            }
        },
        enabled = !resetLoading.value && resetPassword.value.length >= 8 && resetPassword.value == resetConfirm.value,
    ) { Text(if (resetLoading.value) "Saving…" else "Save password") }
}

@Composable
private fun resetDialogDismissButton(controller: StudioOverlayController, resetLoading: MutableState<Boolean>) {
    TextButton(
        onClick = { controller.resetToken = null },
        enabled = !resetLoading.value,
    ) { Text("Cancel") }
}

private fun submitPasswordReset(
    activity: ComposeMainActivity,
    token: String,
    resetPassword: MutableState<String>,
    resetConfirm: MutableState<String>,
    controller: StudioOverlayController,
    resetError: MutableState<String>,
    resetUsername: MutableState<String>,
    resetLoading: MutableState<Boolean>,
) {
    try {
        activity.api.get("/native-account-api.php")
        activity.api.post(
            "/beta-api.php",
            JSONObject()
                .put("action", "password_reset")
                .put("token", token)
                .put("password", resetPassword.value)
                .put("username", resetUsername.value),
        )
        // State is changed on the UI thread, because the request runs on the work executor and not
        // on the main thread.
        activity.ui {
            resetPassword.setValue("")
            resetConfirm.setValue("")
            controller.resetToken = null
            // Loading is not cleared on success: the token is set to null, which closes the dialog
            // before the flag would matter.
            activity.refresh(true)
        }
    } catch (err: Exception) {
        activity.ui {
            // On failure the fields keep their text, so the user can retry without retyping.
            resetError.setValue(err.message ?: "Could not reset password.")
            resetLoading.setValue(false)
        }
    }
}

@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun resetDialogFields(
    resetPassword: MutableState<String>,
    resetConfirm: MutableState<String>,
    resetUsername: MutableState<String>,
    resetError: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        OutlinedTextField(
            value = resetPassword.value,
            onValueChange = { resetPassword.setValue(it.take(72)) },
            label = { Text("New password") },
            visualTransformation = PasswordVisualTransformation(),
            colors = fieldColors(),
        )
        OutlinedTextField(
            value = resetConfirm.value,
            onValueChange = { resetConfirm.setValue(it.take(72)) },
            label = { Text("Confirm password") },
            visualTransformation = PasswordVisualTransformation(),
            colors = fieldColors(),
        )
        OutlinedTextField(
            value = resetUsername.value,
            onValueChange = { resetUsername.setValue(it.take(30)) },
            label = { Text("Username (optional)") },
            colors = fieldColors(),
        )
        // An error line appears only after a failed save, since the error state starts empty and
        // is set only on failure.
        if (resetError.value.isNotEmpty()) Text(resetError.value, color = Color(0xFFFFBFAD), fontSize = 12.sp)
    }
}

/**
 * Maps a 0–100 percentage to 0–1, for example 35 to 0.35.
 */
private fun percentToFraction(value: Int): Float = value / 100f
