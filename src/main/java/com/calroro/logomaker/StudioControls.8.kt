package com.calroro.logomaker

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun emailDialogContent(emailText: MutableState<String>, emailError: MutableState<String>) {
    Column {
        Text("We’ll email the next steps to your account address.", color = muted)
        OutlinedTextField(
            value = emailText.emailText(),
            onValueChange = { emailText.setEmailText(it) },
            label = { Text("Email") },
            singleLine = true,
            colors = fieldColors(),
        )
        // The error line appears only when the message is non-empty.
        if (emailError.emailError().isNotEmpty()) Text(emailError.emailError(), color = Color(0xffffb4ad), fontSize = 12.sp)
    }
}

@Composable
private fun ProfileDialog(activity: ComposeMainActivity, profile: JSONObject) {
    val overlays = activity.overlays
    // Each field is seeded once from the profile; later profile changes do not overwrite edits
    // while the dialog stays composed.
    val displayName = remember { mutableStateOf(profile.optString("display_name")) }
    val username = remember { mutableStateOf(profile.optString("username")) }
    val bio = remember { mutableStateOf(profile.optString("bio")) }
    // Missing colour falls back to "#4263eb" so the field never starts empty.
    val avatarColor = remember { mutableStateOf(profile.optString("avatar_color", "#4263eb")) }
    val marketingAllowed = remember { mutableStateOf(profile.optBoolean("marketing_allowed")) }
    val errorText = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }

    // Dismissing by tapping outside is blocked while saving, so a late result cannot act on a
    // dialog the user already closed.
    AlertDialog(onDismissRequest = {
        if (!saving.isSaving()) overlays.setProfile(null)
    }, containerColor = panel, title = { Text("Brand profile") }, text = {
        ProfileFields(displayName, username, bio, avatarColor, marketingAllowed, errorText)
    }, confirmButton = {
        val save = remember(activity, overlays) {
            {
                // Set before the background job starts so the Save button disables and outside
                // dismissal is ignored, preventing a second post while one is in flight.
                saving.setSaving(true)
                // The network call runs on the background executor; all state changes after it are
                // marshalled back through `activity.ui`.
                activity.work.execute {
                    try {
                        activity.api.post(
                            "/beta-api.php",
                            JSONObject()
                                .put("action", "profile_save")
                                .put("display_name", displayName.profileDisplayName())
                                .put("username", username.profileUsername())
                                .put("bio", bio.profileBio())
                                .put("avatar_color", avatarColor.profileAvatarColor())
                                .put("marketing_allowed", marketingAllowed.profileMarketingAllowed()),
                        )
                        // Only a successful post reaches this line, so the dialog closes and the
                        // screen refreshes only after the server accepted the save; `saving` is
                        // not reset because the dialog is gone.
                        activity.ui { overlays.setProfile(null); activity.refresh(true) }
                    } catch (e: Exception) {
                        // On failure the dialog stays open with the entered values kept, and
                        // `saving` is cleared so Save becomes clickable again for a retry.
                        activity.ui { errorText.setProfileErrorText(e.message ?: "Could not save profile."); saving.setSaving(false) }
                    }
                }
            }
        }
        Button(onClick = save, enabled = !saving.isSaving()) { Text(if (saving.isSaving()) "Saving…" else "Save") }
    }, dismissButton = { ProfileDismissButton(overlays, saving) })
}

private fun MutableState<String>.profileDisplayName(): String = value
private fun MutableState<String>.profileUsername(): String = value
private fun MutableState<String>.profileBio(): String = value
private fun MutableState<String>.profileAvatarColor(): String = value
private fun MutableState<Boolean>.profileMarketingAllowed(): Boolean = value
private fun MutableState<Boolean>.setProfileMarketingAllowed(allowed: Boolean) { value = allowed }
private fun MutableState<String>.profileErrorText(): String = value
private fun MutableState<Boolean>.isSaving(): Boolean = value
private fun MutableState<Boolean>.setSaving(saving: Boolean) { value = saving }
