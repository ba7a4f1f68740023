package com.calroro.logomaker

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Hosts both overlays; a confirmation and a sheet can be shown together, since each is driven by
 * its own nullable field.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioOverlayHost(controller: StudioOverlayController, activity: ComposeMainActivity) {
    // Only one confirmation shows at a time; clearing controller.confirmation removes the dialog
    // on the next recomposition, whatever closed it.
    controller.confirmation?.let { confirmation ->
        AlertDialog(
            onDismissRequest = { if (confirmation.dismissible) controller.confirmation = null },
            title = { Text(confirmation.title, fontSize = 20.sp) },
            text = {
                Text(confirmation.message, color = muted, fontSize = 14.sp)
            },
            confirmButton = {
                Button(
                    onClick = {
                        controller.confirmation = null
                        confirmation.action()
                    },
                    shape = RoundedCornerShape(10.dp)
                ) { Text(confirmation.primary) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        // A confirmation that can't be dismissed closes the activity instead.
                        if (confirmation.dismissible) {
                            controller.confirmation = null
                        } else {
                            // The confirmation is left set here, so the dialog stays up while the
                            // activity finishes.
                            activity.finish()
                        }
                    }
                ) { Text(confirmation.secondary) }
            }
        )
    }
    // Any sheet dismissal, by swipe or scrim tap, clears controller.sheet so the sheet is not
    // shown again.
    controller.sheet?.let { sheet ->
        ModalBottomSheet(onDismissRequest = { controller.sheet = null }) {
            sheet()
        }
    }
}
