package com.calroro.logomaker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the studio overlay bottom sheet: picks the open sheet by its name
// and builds that sheet's title and actions.
@Composable
private fun OverlaySheetContent(controller: StudioOverlayController, activity: ComposeMainActivity) {
    // Height is capped and the column scrolls, so a long sheet scrolls inside the overlay instead
    // of growing past 660dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 660.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // An unmatched or null sheet name falls through every branch and renders an empty column.
        when (controller.sheet) {
            "export" -> {
                SheetTitle("Download & export") { controller.sheet = null }
                Text(
                    "Files are created on this device. No AI credits are used.",
                    color = muted
                )
                Spacer(Modifier.height(16.dp))
                PrimarySheetAction("Download all · ZIP") {
                    // Every action clears the sheet before acting, so the overlay closes even when
                    // the action then runs in the background.
                    controller.sheet = null
                    activity.exportSet("zip")
                }
                SecondarySheetAction("16:9 multipage PDF") {
                    controller.sheet = null
                    activity.exportSet("pdf")
                }
                Text(
                    "Tap an individual output to save or share just that file.",
                    color = muted,
                    fontSize = 12.sp
                )
            }

            "project" -> {
                SheetTitle("Project options") { controller.sheet = null }
                SecondarySheetAction("Rename") {
                    controller.sheet = null
                    // The sheet is closed first and the rename flag is set afterwards, so rename
                    // opens as a separate step once this sheet is gone.
                    controller.rename = true
                }
                SecondarySheetAction(
                    if (activity.project?.optBoolean("favorite") == true) {
                        "Remove favorite"
                    } else {
                        "Favorite"
                    }
                ) {
                    controller.sheet = null
                    activity.task {
                        // The toggle reads and writes the current project inside the task and
                        // stores it under the owner, so the label is recomputed on the next
                        // render.
                        activity.project.put(
                            "favorite",
                            !activity.project.optBoolean("favorite")
                        )
                        activity.local.put(activity.owner, activity.project)
                        // The render is posted through ui because this block runs inside task.
                        activity.ui { activity.render() }
                    }
                }
                SecondarySheetAction("Delete from this device") {
                    controller.sheet = null
                    // Deletion only runs from the confirmation's onConfirm, and the project stays
                    // untouched on cancel.
                    controller.confirmation = StudioConfirmation(
                        title = "Delete this project?",
                        message = "Its local outputs will be removed. " +
                            "Download a ZIP backup first to keep them.",
                        confirm = "Delete",
                        cancel = "Keep project",
                        onConfirm = {
                            activity.task {
                                // The stored entry is removed by the project's "id" before the
                                // in-memory project is cleared.
                                activity.local.remove(
                                    activity.owner,
                                    activity.project.getString("id")
                                )
                                activity.ui {
                                    // The project is cleared on the ui side only after removal,
                                    // then navigation goes to history so no screen shows the
                                    // deleted project.
                                    activity.project = null
                                    activity.destination("history")
                                }
                            }
                        }
                    )
                }
            }

            "menu" -> {
                SheetTitle("AI Logo Maker") { controller.sheet = null }
                SecondarySheetAction("Refresh account") {
                    controller.sheet = null
                    activity.refresh(true)
                }
                SecondarySheetAction("Check for updates") {
                    controller.sheet = null
                    activity.updates.check(true)
                }
                SecondarySheetAction("Support") {
                    controller.sheet = null
                    activity.external("mailto:support@studio.example")
                }
                SecondarySheetAction("Privacy") {
                    // Privacy does not clear the sheet here, so openPrivacy decides what happens
                    // to it.
                    openPrivacy(controller, activity)
                }
                Text(
                    "Version 1.1.6-native-preview",
                    color = muted,
                    fontSize = 12.sp
                )
            }

            "credits" -> {
                CreditsSheet(activity)
            }
        }
    }
}
