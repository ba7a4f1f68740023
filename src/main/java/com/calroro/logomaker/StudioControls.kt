/*
 * Builds the studio's Compose controls and its overlay layer. StudioSelector shows a labelled row
 * and, when tapped, lists its options in a dropdown (five or fewer) or in a searchable bottom
 * sheet (six or more), reporting the pick through its callback. StudioOverlayHost reads nullable
 * or boolean fields on a StudioOverlayController and shows one dialog or sheet for each field that
 * is set; setting a field back to null or false closes that overlay. The email, profile and
 * password-reset dialogs keep their form input in remembered MutableState values and post it to
 * the activity's api on activity.work. They then switch back with activity.ui to close the
 * overlay, or to show an error and re-enable their buttons.
 */
package com.calroro.logomaker

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.json.JSONObject

// Accent-coloured shadow shown around a control while it is active.
fun Modifier.studioGlow(active: Boolean = true): Modifier =
    if (active) shadow(9.dp, RoundedCornerShape(12.dp), false, accent.copy(alpha = 0.12f), accent.copy(alpha = 0.18f)) else this

// A labelled picker that opens a dropdown for short option lists or a searchable bottom sheet for longer ones.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioSelector(label: String, value: String, options: List<String>, modifier: Modifier = Modifier, icon: String = "style", selected: (String) -> Unit) {
    // A single open flag serves both the dropdown and the bottom sheet. Which of the two appears
    // depends only on options.size, so every dismissal path resets this same flag.
    val expanded = remember { mutableStateOf(false) }
    Box(modifier) {
        // Keyed on label, so the semantics lambda is rebuilt only when the label changes; screen
        // readers hear "Choose" followed by the label, e.g. "Choose Style".
        val semantics = remember(label) {
            { sp: SemanticsPropertyReceiver ->
                sp.contentDescription = "Choose $label"
            }
        }
        // The glow and the accent border both follow the open flag, so the row stays highlighted
        // while its dropdown or sheet is showing.
        Surface(
            onClick = { expanded.value = true },
            modifier = Modifier.fillMaxWidth().studioGlow(expanded.value).semantics(false, semantics),
            shape = RoundedCornerShape(10.dp),
            color = panel,
            border = BorderStroke(1.dp, if (expanded.value) accent else border)
        ) { SelectorRow(icon = icon, title = label, value = value) }
        // At the boundary, five options still use the dropdown and six switch to the sheet below.
        // The dropdown sits inside the Box so that it anchors to the row.
        if (expanded.value && options.size <= 5) {
            DropdownMenu(expanded = true, onDismissRequest = { dismissSelector(expanded) }) {
                DropdownItems(values = options, onSelect = selected, title = label, expanded = expanded, selectedValue = value)
            }
        }
    }
    // The sheet is placed outside the Box. Only one of these two branches can be true at a time,
    // because they split on the same size check.
    if (expanded.value && options.size > 5) {
        // Remembered inside the if, so the query leaves composition when the sheet closes and each
        // new opening starts with an empty search.
        val query = remember { mutableStateOf("") }
        val search = currentSearch(query)
        // Case-insensitive substring match, so an empty query keeps every option. Example: the
        // query "mo" against ["Modern", "Minimal", "Emoji"] keeps "Modern" and "Emoji".
        val filtered = options.filter { it.contains(search, true) }
        // skipPartiallyExpanded opens the sheet straight to its full height rather than stopping
        // at a half-open state.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { dismissSelector(expanded) },
            sheetState = sheetState,
            containerColor = panel,
            contentColor = ink
        ) {
            // Receives the filtered list and both state holders. Typing in the sheet writes query,
            // which recomposes this function and runs the filter again.
            StudioSelectorSheet(
                title = label,
                options = filtered,
                selected = value,
                onSelect = selected,
                openState = expanded,
                queryState = query
            )
        }
    }
}

// Pieces of the studio selector: the collapsed row, the dropdown entries and a dismiss helper.
@Composable
fun SelectorRow(icon: String, title: String, value: String) {
    Row(
        Modifier
            .heightIn(min = 50.dp)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LineIcon(icon)
        Spacer(Modifier.width(8.dp))
        // The weighted column takes all the width left after the two icons, which pushes the
        // chevron to the far end; a long value is cut to one line.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(title, color = muted, fontSize = 10.sp)
            Text(value, color = ink, fontSize = 13.sp, maxLines = 1)
        }
        LineIcon("chevron", color = muted)
    }
}

/**
 * Emits one menu item per value. Choosing an item reports it through onSelect before collapsing
 * the menu, so the caller gets the pick even though the menu then leaves composition. A check mark
 * trails only the item equal to selectedValue.
 */
@Composable
fun ColumnScope.DropdownItems(values: List<String>, onSelect: (String) -> Unit, title: String, expanded: MutableState<Boolean>, selectedValue: String) {
    values.forEach { value ->
        DropdownMenuItem(
            text = {
                Column {
                    Text(value)
                    // Only the selector titled "Quality" adds a hint line. "High" and "Low" each
                    // get their own text, and any other value falls back to the balanced hint.
                    if (title == "Quality") {
                        Text(
                            when (value) {
                                "High" -> "More detail · higher credit cost"
                                "Low" -> "Faster draft quality"
                                else -> "Balanced detail and credit cost"
                            },
                            color = muted,
                            fontSize = 11.sp
                        )
                    }
                }
            },
            onClick = {
                onSelect(value)
                setExpanded(expanded, false)
            },
            trailingIcon = {
                if (selectedValue == value) LineIcon("check", color = accent)
            }
        )
    }
}

// Collapses the selector's dropdown.
fun dismissSelector(expanded: MutableState<Boolean>) {
    // The same flag gates the bottom sheet, so dismissing either form of the selector goes through
    // here.
    setExpanded(expanded, false)
}

private fun selectedValue(quality: MutableState<String>) = quality.value

private fun setExpanded(expanded: MutableState<Boolean>, open: Boolean) { expanded.value = open }

private fun currentSearch(query: MutableState<String>): String = query.value

/**
 * Body of the bottom sheet: a title with a close action, a search field bound to queryState, and a
 * height-capped list of options that the caller has already filtered. Tapping an option reports it
 * and clears openState, which removes the sheet.
 */
@Composable
private fun ColumnScope.StudioSelectorSheet(
    title: String,
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    openState: MutableState<Boolean>,
    queryState: MutableState<String>
) {
    // imePadding lifts the content above the soft keyboard while the search field has focus.
    Column(
        modifier = Modifier.fillMaxWidth().imePadding().padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // Locale.ROOT lowercases the same way whatever the device locale is, e.g. the title "Logo
        // type" gives "Choose logo type".
        SheetTitle("Choose ${title.lowercase(Locale.ROOT)}") { openState.value = false }

        OutlinedTextField(
            value = queryState.value,
            onValueChange = { queryState.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search ${title.lowercase(Locale.ROOT)}") },
            leadingIcon = { SearchMark(muted) },
            shape = RoundedCornerShape(10.dp),
            colors = fieldColors(),
            singleLine = true
        )
        Spacer(Modifier.height(10.dp))

        // Capped at 390dp, so long option lists scroll inside the sheet instead of making it
        // taller; the bottom padding keeps the last row clear of the edge.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 390.dp),
            contentPadding = PaddingValues(bottom = 20.dp)
        ) {
            // A row is highlighted when its text is equal to the current value; this is plain
            // string equality.
            items(options) { option ->
                val selectedOption = option == selected
                Surface(
                    onClick = { onSelect(option); openState.value = false },
                    color = if (selectedOption) galaxyBlue else Color.Transparent,
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, if (selectedOption) accent.copy(alpha = .35f) else Color.Transparent),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
                ) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The "Style" and "Logo type" pickers show a preview tile for each option;
                        // every other picker shows a plain glyph.
                        if (title == "Style" || title == "Logo type") StyleGuide(option) else CheckGlyph()
                        Text(
                            option,
                            modifier = Modifier.padding(start = 12.dp).weight(1f),
                            fontWeight = FontWeight.SemiBold
                        )
                        if (selectedOption) Text("Selected", color = accent, fontSize = 13.sp)
                    }
                }
            }
            // Shown when the query filters out everything; this extra item follows the empty items
            // block.
            if (options.isEmpty()) {
                item { Text("No results", color = muted, modifier = Modifier.padding(12.dp)) }
            }
        }
        // This caption appears only for the two titles whose rows show preview tiles.
        if (title == "Style" || title == "Logo type") {
            Text("Illustrative style guides", color = muted, fontSize = 11.sp, modifier = Modifier.padding(bottom = 14.dp))
        }
    }
}

/**
 * Draws a 44dp preview tile. Monogram shows "AB" at 15sp, Lettermark shows "A" and Wordmark "Aa"
 * at 21sp, and any other option hands a 26dp canvas and its name to drawStyleMark.
 */
@Composable
private fun StyleGuide(option: String) {
    Surface(
        modifier = Modifier.size(44.dp),
        shape = RoundedCornerShape(8.dp),
        color = background,
        border = BorderStroke(1.dp, border)
    ) {
        Box(contentAlignment = Alignment.Center) {
            // Lettering styles show sample letters; every other style gets a drawn sample.
            when (option) {
                "Lettermark", "Monogram", "Wordmark" -> Text(
                    text = if (option == "Monogram") "AB" else if (option == "Lettermark") "A" else "Aa",
                    color = accent,
                    fontSize = if (option == "Monogram") 15.sp else 21.sp,
                    fontWeight = FontWeight.SemiBold
                )
                else -> Canvas(Modifier.size(26.dp)) { drawStyleMark(option, this) }
            }
        }
    }
}

/**
 * Hosts every overlay; a confirmation and a sheet can be shown together, since each is driven by
 * its own nullable field.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioOverlayHost(controller: StudioOverlayController, activity: ComposeMainActivity) {
    // Tapping outside or pressing back clears only a dismissible confirmation; a non-dismissible
    // one must be answered with a button. The confirm button clears the field before it runs
    // action, so an action that sets a new confirmation is not overwritten.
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
                            activity.finish()
                        }
                    }
                ) { Text(confirmation.secondary) }
            }
        )
    }
    // Any sheet name opens the modal, and OverlaySheetContent decides what to show for it. Swiping
    // the sheet away or tapping outside clears the name.
    controller.sheet?.let { sheet ->
        ModalBottomSheet(onDismissRequest = { controller.sheet = null }) {
            OverlaySheetContent(controller, activity)
        }
    }
    // Each of these three dialogs stays composed while its field is non-null. Its remembered form
    // state is dropped when the field is cleared and is seeded afresh on the next opening.
    controller.emailAction?.let { EmailDialog(activity, it) }
    controller.profile?.let { ProfileDialog(activity, it) }
    controller.resetToken?.let { ResetDialog(activity, it) }
    if (controller.rename) {
        // Seeded from the project's name when rename opens, or empty when there is no project. The
        // remember sits inside the if, so each opening reads the current name again.
        val name = remember { mutableStateOf(activity.project?.optString("name").orEmpty()) }
        AlertDialog(
            onDismissRequest = { hideRename(controller) },
            containerColor = panel,
            title = { Text("Rename project") },
            text = { RenameField(name) },
            confirmButton = { SaveRenameButton(activity, controller, name) },
            dismissButton = { CancelRenameButton(controller) }
        )
    }
    // While updatePercent is set, this dialog ignores outside taps and back. Its only button calls
    // controller.cancelUpdate and does not clear updatePercent itself.
    controller.updatePercent?.let { percent ->
        AlertDialog(
            onDismissRequest = {},
            containerColor = panel,
            title = { Text("Updating") },
            text = { UpdateProgress(percent) },
            confirmButton = { CancelUpdateButton(controller) }
        )
    }
}

// Content of the studio overlay bottom sheet: picks the open sheet by its name
// and builds that sheet's title and actions.
@Composable
private fun OverlaySheetContent(controller: StudioOverlayController, activity: ComposeMainActivity) {
    // Height is capped at 660dp and the column has its own scroll state, so a long sheet scrolls
    // instead of growing past that height.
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
        // Each action written out below clears controller.sheet before starting its work, so the
        // sheet closes first. A name with no branch here leaves the column empty.
        when (controller.sheet) {
            "export" -> {
                SheetTitle("Download & export") { controller.sheet = null }
                Text(
                    "Files are created on this device. No AI credits are used.",
                    color = muted
                )
                Spacer(Modifier.height(16.dp))
                // Both export actions pass a format string to exportSet: "zip" for the whole set
                // and "pdf" for the multipage document.
                PrimarySheetAction("Download all · ZIP") {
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
                    // Swaps the sheet for the rename dialog, which StudioOverlayHost shows as soon
                    // as rename becomes true.
                    controller.rename = true
                }
                // The label follows the stored favorite flag. A missing flag reads as false and
                // shows "Favorite".
                SecondarySheetAction(
                    if (activity.project?.optBoolean("favorite") == true) {
                        "Remove favorite"
                    } else {
                        "Favorite"
                    }
                ) {
                    controller.sheet = null
                    // Inside the task the flag is inverted and the whole project object is written
                    // back to local storage under the owner; the screen is then re-rendered on the
                    // UI side. For example, favorite false becomes true and the label flips to
                    // "Remove favorite".
                    activity.task {
                        activity.project.put(
                            "favorite",
                            !activity.project.optBoolean("favorite")
                        )
                        activity.local.put(activity.owner, activity.project)
                        activity.ui { activity.render() }
                    }
                }
                SecondarySheetAction("Delete from this device") {
                    controller.sheet = null
                    // Deletion happens only after the confirmation's primary button is pressed,
                    // and the project id is read when the action runs, not when the sheet is
                    // built.
                    controller.confirmation = StudioConfirmation(
                        title = "Delete this project?",
                        message = "Its local outputs will be removed. " +
                            "Download a ZIP backup first to keep them.",
                        primary = "Delete",
                        secondary = "Keep project",
                        action = {
                            activity.task {
                                // The stored project is removed by owner and id first; only
                                // afterwards, on the UI side, is the in-memory project cleared and
                                // the history destination opened. Clearing the project first would
                                // lose the id that this call reads.
                                activity.local.remove(
                                    activity.owner,
                                    activity.project.getString("id")
                                )
                                activity.ui {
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
                    openPrivacy(controller, activity)
                }
                Text(
                    "Version 1.1.6-native-preview",
                    color = muted,
                    fontSize = 12.sp
                )
            }

            "credits" -> {
                // The credits sheet supplies all of its own content; no title or close action is
                // added here.
                CreditsSheet(activity)
            }
        }
    }
}

// Rename and update controls of the studio overlay, and the primary and
// secondary sheet action buttons.
private fun openPrivacy(
    controller: StudioOverlayController,
    activity: ComposeMainActivity
) {
    // Closes the sheet before handing the privacy page to activity.external, in the same order as
    // the other menu actions.
    controller.sheet = null
    activity.external("https://app.example/privacy")
}

/**
 * Enabled only when the field holds a non-whitespace character. The saved name is trimmed, e.g. "
 * Spring Logo " is stored as "Spring Logo". The dialog stays open until the project has been
 * written locally, and then closes and re-renders on the UI side.
 */
@Composable private fun SaveRenameButton(
    activity: ComposeMainActivity,
    controller: StudioOverlayController,
    state: MutableState<String>
) {
    Button(
        onClick = {
            activity.task {
                activity.project.put("name", overlayName(state).trim())
                activity.local.put(activity.owner, activity.project)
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

/**
 * Input is cut to 120 characters on every change, so pasted text that is longer is shortened
 * rather than rejected.
 */
@Composable private fun RenameField(state: MutableState<String>) {
    OutlinedTextField(
        value = overlayName(state),
        onValueChange = { setOverlayName(state, it.take(120)) },
        label = { Text("Project name") },
        colors = fieldColors()
    )
}

/**
 * Thin accessors over the rename state; the field, the save action and its enabled check all read
 * this one value.
 */
private fun overlayName(state: MutableState<String>): String = state.value

private fun setOverlayName(state: MutableState<String>, name: String) { state.value = name }

/**
 * Only hides the dialog. The typed name is dropped because the dialog's remembered state leaves
 * composition.
 */
private fun hideRename(controller: StudioOverlayController) {
    controller.rename = false
}

/**
 * Does nothing when no cancel callback is registered.
 */
private fun invokeCancelUpdate(controller: StudioOverlayController) {
    controller.cancelUpdate?.invoke()
}

@Composable private fun CancelUpdateButton(controller: StudioOverlayController) {
    TextButton(
        onClick = { invokeCancelUpdate(controller) }
    ) {
        Text("Cancel update")
    }
}

/**
 * Shows the percent both as a bar and as text; the bar needs the 0 to 1 fraction that
 * progressFraction returns.
 */
@Composable private fun UpdateProgress(progress: Int) {
    Column {
        Text("Verified Northbeam update", color = muted)
        LinearProgressIndicator(
            progress = { progressFraction(progress) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp)
        )
        Text("$progress% downloaded", fontSize = 13.sp)
    }
}

/**
 * A filled, full-width button at least 48dp tall for a sheet's main action. SecondarySheetAction
 * below is its outlined counterpart with the same size rules.
 */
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

/**
 * The action string is sent to the server and also picks the title: "verification_resend" shows
 * the verify title, and any other value shows the recovery title.
 */
@Composable
private fun EmailDialog(activity: ComposeMainActivity, action: String) {
    val overlays = activity.overlays
    // Prefilled with the pending address, else with the account's email.
    val email = remember {
        // isNull is true both when the key is missing and when it holds JSON null. Either case
        // falls back to the account's email, or to an empty string when there is no account
        // object.
        mutableStateOf(
            if (activity.auth.isNull("pending_email")) activity.auth.optJSONObject("account")?.optString("email").orEmpty()
            else activity.auth.optString("pending_email")
        )
    }
    val message = remember { mutableStateOf("") }
    // While sending is true, outside taps, Cancel and Send are all disabled, so the request cannot
    // be sent twice or the dialog closed mid-flight. Send also needs an '@' in the field, e.g.
    // "me@x" passes and "me" does not.
    val sending = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!sending.value) overlays.emailAction = null },
        containerColor = panel,
        title = { Text(if (action == "verification_resend") "Verify your email" else "Password recovery") },
        text = { emailDialogContent(email, message) },
        confirmButton = {
            Button(enabled = !sending.value && email.value.contains('@'), onClick = {
                sending.value = true
                activity.work.execute {
                    // Runs on activity.work: a GET to the account endpoint comes first, then the
                    // POST with the action and the trimmed email. An exception from either call
                    // skips straight to the error branch.
                    try {
                        activity.api.get("/native-account-api.php")
                        val result = activity.api.post("/beta-api.php", JSONObject().put("action", action).put("email", email.value.trim()))
                        // On success the email dialog closes, and a confirmation shows the
                        // server's message, or a default text when the response has no message;
                        // its action does nothing.
                        activity.ui {
                            overlays.emailAction = null
                            overlays.confirmation = StudioConfirmation(
                                "Check your email",
                                result.optString("message", "Check your inbox and spam folder."),
                                "Done",
                                "Close",
                            ) {}
                        }
                    } catch (error: Exception) {
                        // On failure the dialog stays open and shows the exception text or a
                        // fallback. Clearing sending re-enables the buttons for another try.
                        activity.ui {
                            message.value = error.message ?: "Could not send email."
                            sending.value = false
                        }
                    }
                }
            }) { Text(if (sending.value) "Sending…" else "Send email") }
        },
        dismissButton = { TextButton(enabled = !sending.value, onClick = { overlays.emailAction = null }) { Text("Cancel") } },
    )
}

/**
 * Stateless body for the email dialog: edits go straight into emailText, and the error line
 * appears only when emailError is non-empty.
 */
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
        if (emailError.emailError().isNotEmpty()) Text(emailError.emailError(), color = Color(0xffffb4ad), fontSize = 12.sp)
    }
}

@Composable
private fun ProfileDialog(activity: ComposeMainActivity, profile: JSONObject) {
    val overlays = activity.overlays
    // Each field is seeded once from the profile JSON. Missing keys give empty strings, false for
    // marketing, and the seven-character default colour.
    val displayName = remember { mutableStateOf(profile.optString("display_name")) }
    val username = remember { mutableStateOf(profile.optString("username")) }
    val bio = remember { mutableStateOf(profile.optString("bio")) }
    val avatarColor = remember { mutableStateOf(profile.optString("avatar_color", "#4263eb")) }
    val marketingAllowed = remember { mutableStateOf(profile.optBoolean("marketing_allowed")) }
    val errorText = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }

    // As in the email dialog, outside taps close it only when no save is running.
    AlertDialog(onDismissRequest = {
        if (!saving.isSaving()) overlays.profile = null
    }, containerColor = panel, title = { Text("Brand profile") }, text = {
        ProfileDialogForm(displayName, username, bio, avatarColor, marketingAllowed, errorText)
    }, confirmButton = {
        val save = remember(activity, overlays) {
            {
                // The save lambda is remembered per activity and controller. It captures the
                // remembered states themselves, so it always posts their current values.
                saving.setSaving(true)
                // The POST carries every form field exactly as typed, with no trimming. Success
                // closes the dialog and refreshes the account; failure shows the message and
                // clears saving so the form can be sent again.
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
                        activity.ui { overlays.profile = null; activity.refresh(true) }
                    } catch (e: Exception) {
                        activity.ui { errorText.setProfileErrorText(e.message ?: "Could not save profile."); saving.setSaving(false) }
                    }
                }
            }
        }
        Button(onClick = save, enabled = !saving.isSaving()) { Text(if (saving.isSaving()) "Saving…" else "Save") }
    }, dismissButton = { ProfileDismissButton(overlays, saving) })
}

/**
 * Named getters and setters over plain MutableState values; each one only reads or writes value.
 */
private fun MutableState<String>.profileDisplayName(): String = value
private fun MutableState<String>.profileUsername(): String = value
private fun MutableState<String>.profileBio(): String = value
private fun MutableState<String>.profileAvatarColor(): String = value
private fun MutableState<Boolean>.profileMarketingAllowed(): Boolean = value
private fun MutableState<Boolean>.setProfileMarketingAllowed(allowed: Boolean) { value = allowed }
private fun MutableState<String>.profileErrorText(): String = value
private fun MutableState<Boolean>.isSaving(): Boolean = value
private fun MutableState<Boolean>.setSaving(saving: Boolean) { value = saving }
private fun MutableState<String>.setProfileErrorText(text: String) { value = text }
private fun MutableState<String>.emailText(): String = value
private fun MutableState<String>.setEmailText(text: String) { value = text }
private fun MutableState<String>.emailError(): String = value

@Composable
internal fun ProfileDismissButton(controller: StudioOverlayController, saving: MutableState<Boolean>) {
    // The button is disabled while saving, so the dialog cannot be closed during a save. Clicking it
    // sets the profile to null.
    TextButton(
        onClick = { controller.profile = null },
        enabled = !saving.value,
    ) { Text("Cancel") }
}

/**
 * Builds the four text fields from one list of labels. The label picks both the state shown in the
 * field and the state written when it changes.
 */
@Composable
internal fun ProfileDialogForm(
    displayName: MutableState<String>,
    username: MutableState<String>,
    about: MutableState<String>,
    color: MutableState<String>,
    emailOptIn: MutableState<Boolean>,
    error: MutableState<String>
) {
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        for (field in listOf("Display name", "Username", "About you", "Profile color")) {
            // Any label not matched by the earlier branches falls through to the colour state, so
            // a label added to the list would edit the colour unless it also gets its own branch
            // here.
            val value = when (field) {
                "Display name" -> displayName.value
                "Username" -> username.value
                "About you" -> about.value
                else -> color.value
            }
            // Length caps are 120 for the display name, 30 for the username, 600 for about and 7
            // for the colour, which is the length of the default colour. Extra trailing input is
            // cut, e.g. an eighth character typed into the colour is dropped.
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
        if (error.value.isNotEmpty()) {
            Text(error.value, color = Color(0xFFFFBFAD), fontSize = 12.sp)
        }
    }
}

@Composable
private fun ResetDialog(activity: ComposeMainActivity, token: String) {
    val controller = activity.overlays
    // By the argument order of the helpers below, name holds the new password, user holds its
    // confirmation, about holds the optional username, color holds the error text and emailOptIn
    // holds the in-flight flag.
    val name: MutableState<String> = remember { mutableStateOf("") }
    val user: MutableState<String> = remember { mutableStateOf("") }
    val about: MutableState<String> = remember { mutableStateOf("") }
    val color: MutableState<String> = remember { mutableStateOf("") }
    val emailOptIn: MutableState<Boolean> = remember { mutableStateOf(false) }
    // The outside-tap dismissal and the dismiss button both receive the loading state, so neither
    // path closes the dialog while a save is in flight.
    AlertDialog(
        onDismissRequest = { resetDialogDismiss(controller, emailOptIn) },
        confirmButton = { resetDialogConfirmButton(activity, token, controller, emailOptIn, name, user, color, about) },
        dismissButton = { resetDialogDismissButton(controller, emailOptIn) },
        title = { Text("Reset password") },
        text = { resetDialogFields(name, user, about, color) },
        containerColor = panel
    )
}

// Building blocks of the password reset dialog.
private fun resetDialogDismiss(controller: StudioOverlayController, state: MutableState<Boolean>) {
    // Ignores outside taps while the flag passed in, the in-flight state, is true.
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
    // Enabled only when no request is running, the password has at least 8 characters and it
    // equals the confirmation. With the 72-character field cap, accepted lengths run from 8 to 72;
    // e.g. "abcdefg" (7 characters) keeps the button disabled.
    Button(
        onClick = {
            resetLoading.value = true
            activity.work.execute {
                // The loading flag is set before the work is queued, so the button disables before
                // the network call starts.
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

/**
 * Called from activity.work. It performs a GET and then a POST carrying the token, the password
 * and the username, which may be empty, and it touches Compose state only inside activity.ui.
 */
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
        // On success both password fields are cleared, the dialog is closed by clearing
        // resetToken, and the account is refreshed. Loading is not reset because the dialog leaves
        // composition.
        activity.ui {
            resetPassword.value = ""
            resetConfirm.value = ""
            controller.resetToken = null
            activity.refresh(true)
        }
    } catch (err: Exception) {
        // On failure the exception text, or a fallback, goes into the error state, and loading is
        // cleared so the user can try again.
        activity.ui {
            resetError.value = err.message ?: "Could not reset password."
            resetLoading.value = false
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
    // The two password fields are masked and cut to 72 characters. The username is cut to 30, the
    // same cap as in the profile form.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        OutlinedTextField(
            value = resetPassword.value,
            onValueChange = { resetPassword.value = it.take(72) },
            label = { Text("New password") },
            visualTransformation = PasswordVisualTransformation(),
            colors = fieldColors(),
        )
        OutlinedTextField(
            value = resetConfirm.value,
            onValueChange = { resetConfirm.value = it.take(72) },
            label = { Text("Confirm password") },
            visualTransformation = PasswordVisualTransformation(),
            colors = fieldColors(),
        )
        OutlinedTextField(
            value = resetUsername.value,
            onValueChange = { resetUsername.value = it.take(30) },
            label = { Text("Username (optional)") },
            colors = fieldColors(),
        )
        if (resetError.value.isNotEmpty()) Text(resetError.value, color = Color(0xFFFFBFAD), fontSize = 12.sp)
    }
}

/**
 * Converts a percent from 0 to 100 into the indicator's fraction, e.g. 45 gives 0.45f.
 */
private fun progressFraction(value: Int): Float = value / 100f
