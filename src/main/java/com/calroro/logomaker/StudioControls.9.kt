package com.calroro.logomaker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ProfileClearButton(controller: StudioOverlayController, holder: MutableState<Boolean>) {
    // The button is disabled while holder is true, so the profile cannot be cleared during that
    // state. Clicking it passes null to setProfile.
    TextButton(
        onClick = { controller.setProfile(null) },
        enabled = !holder.value,
        content = `ComposableSingletons$StudioControlsKt`.INSTANCE.`getLambda$_1039043794$app`()
    )
}

@Composable
internal fun ProfileDialogForm(
    displayName: MutableState<String>,
    username: MutableState<String>,
    about: MutableState<String>,
    color: MutableState<String>,
    emailOptIn: MutableState<Boolean>,
    error: MutableState<String>
) {
    // Scrolling keeps every field reachable when the about text grows or the screen is short.
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The labels also serve as keys for both when blocks below, so renaming a label means
        // updating both. Any unmatched label falls through to the color field.
        for (field in listOf("Display name", "Username", "About you", "Profile color")) {
            val value = when (field) {
                "Display name" -> displayName.value
                "Username" -> username.value
                "About you" -> about.value
                else -> color.value
            }
            // Input over the limit is cut with take rather than rejected, so pasted text keeps
            // only its leading characters. For example, a 40-character username is stored as its
            // first 30.
            OutlinedTextField(
                value,
                onValueChange = {
                    // Each field is capped at its own maximum length.
                    when (field) {
                        "Display name" -> displayName.value = it.take(120)
                        "Username" -> username.value = it.take(30)
                        "About you" -> about.value = it.take(600)
                        else -> color.value = it.take(7)
                    }
                },
                label = { Text(field) },
                colors = fieldColors()
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = emailOptIn.value, onCheckedChange = { emailOptIn.value = it })
            Text("Receive Examplify email updates", fontSize = 12.sp)
        }
        // An empty string means there is no error, so nothing is shown in that case.
        if (error.value.isNotEmpty()) {
            Text(error.value, color = Color(0xFFFFBFAD), fontSize = 12.sp)
        }
    }
}

@Composable
private fun ResetDialog(activity: ComposeMainActivity, token: String) {
    val controller = activity.overlays
    // The remembered state survives recomposition but starts empty each time the dialog enters
    // composition.
    val name: MutableState<String> = remember { mutableStateOf("") }
    val user: MutableState<String> = remember { mutableStateOf("") }
    val about: MutableState<String> = remember { mutableStateOf("") }
    val color: MutableState<String> = remember { mutableStateOf("") }
    val emailOptIn: MutableState<Boolean> = remember { mutableStateOf(false) }
    // The outside-tap dismissal and the dismiss button both receive emailOptIn, so either path can
    // act on the checkbox state.
    AlertDialog(
        onDismissRequest = { resetDialogOnDismiss(controller, emailOptIn) },
        confirmButton = { resetDialogConfirm(activity, token, controller, emailOptIn, name, about, user, color) },
        dismissButton = { resetDialogDismissButton(controller, emailOptIn) },
        title = `ComposableSingletons$StudioControlsKt`.INSTANCE.`getLambda$1983421253$app`(),
        text = { resetDialogText(name, user, about, color) },
        containerColor = panel
    )
}
