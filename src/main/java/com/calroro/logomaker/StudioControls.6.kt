package com.calroro.logomaker

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Rename and update controls of the studio overlay, and the primary and
// secondary sheet action buttons.
private fun openPrivacyPolicy(
    controller: StudioOverlayController,
    activity: ComposeMainActivity
) {
    // The sheet is dismissed before the external page opens, so returning to the app shows no
    // stale sheet.
    controller.sheet = null
    activity.external("https://app.example/privacy")
}

@Composable private fun SaveRenameButton(
    activity: ComposeMainActivity,
    controller: StudioOverlayController,
    state: MutableState<String>
) {
    Button(
        onClick = {
            activity.task {
                // The name is trimmed only when saved; the field keeps any leading or trailing
                // spaces while the user types, and Save stays disabled while the name is blank.
                activity.project.put("name", overlayName(state).trim())
                // The project is persisted under activity.owner before the UI closes the dialog,
                // so the overlay never hides on a name that was not written.
                activity.local.put(activity.owner, activity.project)
                // State changes to the controller and the re-render run through activity.ui, after
                // the background task has stored the name.
                activity.ui {
                    controller.rename = false
                    activity.render()
                }
            }
        },
        enabled = overlayName(state).isNotBlank()
    ) {
        Text("Save")
    }
}

@Composable private fun CancelRenameButton(controller: StudioOverlayController) {
    TextButton(
        onClick = { hideRename(controller) }
    ) {
        Text("Cancel")
    }
}

@Composable private fun RenameField(state: MutableState<String>) {
    OutlinedTextField(
        value = overlayName(state),
        onValueChange = { setOverlayName(state, it.take(120)) },
        label = { Text("Project name") },
        colors = fieldColors()
    )
}

private fun overlayName(state: MutableState<String>): String = state.value

private fun hideRename(controller: StudioOverlayController) {
    controller.rename = false
}

private fun invokeCancelUpdate(controller: StudioOverlayController) {
    // Does nothing when no update is in progress and cancelUpdate is null.
    controller.cancelUpdate?.invoke()
}

@Composable private fun CancelUpdateButton(controller: StudioOverlayController) {
    TextButton(
        onClick = { invokeCancelUpdate(controller) }
    ) {
        Text("Cancel update")
    }
}

@Composable private fun UpdateProgress(progress: Int) {
    Column {
        Text("Verified Northbeam update", color = muted)
        // The bar takes a fraction from progressFraction while the label shows the raw percent,
        // e.g. 45 gives "45% downloaded".
        LinearProgressIndicator(
            progress = { progressFraction(progress) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp)
        )
        Text("$progress% downloaded", fontSize = 13.sp)
    }
}

@Composable private fun PrimarySheetAction(text: String, action: () -> Unit) {
    Button(
        onClick = action,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .heightIn(min = 48.dp),
        shape = RoundedCornerShape(10.dp)
    ) { Text(text) }
}

@Composable private fun SecondarySheetAction(text: String, action: () -> Unit) {
    OutlinedButton(
        onClick = action,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .heightIn(min = 48.dp),
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, border)
    ) { SecondarySheetLabel(text) }
}
