/*
 * Draws the editor in Jetpack Compose from an EditorUiState snapshot and calls into
 * ComposeMainActivity for its actions. NativeEditor picks a view from phase and, for a signed-in
 * phase, from screen; auth, credits and project arrive as JSON text and are parsed again on each
 * draw. Form views keep their text in remembered state and copy each edit into the activity's
 * draft through field(). Images are read from the device's project folders on the IO dispatcher
 * via produceState, and the dark colors and small line drawings shared by the views are defined at
 * the top.
 */
package com.calroro.logomaker

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import com.calroro.logomaker.ComposableSingletonsComposeMainActivityKt as Slots

/**
 * Dark palette shared by the theme and the views; background also fills the screen behind all
 * content.
 */
val background = Color(0xFF101522)
val panel = Color(0xFF181E31)
val galaxyBlue = Color(0xFF223061)
val ink = Color(0xFFF1F3FA)
val muted = Color(0xFFA3ABC2)
val accent = Color(0xFF8DA6FF)
val border = Color(0xFF2F3858)

/**
 * Choices offered by the create form; the first entry of each list is the default when the draft
 * has none.
 */
private val styles = listOf("Minimal", "Modern", "Vintage", "Playful", "Luxury", "Geometric", "Hand-drawn", "Mascot")
private val logoTypes = listOf("Combination mark", "Wordmark", "Lettermark", "Monogram", "Emblem", "Abstract mark", "Pictorial mark")
/**
 * Shown capitalized but stored lowercase in the draft, matching the "medium" default read by
 * totalQuote().
 */
private val qualities = listOf("Low", "Medium", "High")

/**
 * Wraps content in a dark Material 3 scheme on a full-size background box.
 */
@Composable
fun PexureTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(primary = accent, onPrimary = background, background = background, surface = panel, onSurface = ink, onBackground = ink, outline = border)) {
        // With ink as the default content color, text without its own color is drawn light.
        CompositionLocalProvider(LocalContentColor provides ink) { Box(Modifier.fillMaxSize().background(background)) { content() } }
    }
}

/**
 * Outlined field colors used by each text field here: accent when focused, border when idle.
 */
@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = ink,
    unfocusedTextColor = ink,
    focusedBorderColor = accent,
    unfocusedBorderColor = border,
    focusedLabelColor = accent,
    unfocusedLabelColor = muted,
    cursorColor = accent,
)

/** A line drawing for [name]; names without a drawing show a small ring. */
@Composable
fun LineIcon(name: String, color: Color = ink, tint: Color = color) {
    // The drawing is an 18 dp square and every coordinate is a fraction of its width, so shapes
    // scale with density; for "check" the stroke runs from (0.2, 0.5) to (0.42, 0.72) to (0.8,
    // 0.3) of that width. "style" reuses the sample drawn for "Geometric", in accent rather than
    // tint.
    Canvas(Modifier.size(18.dp).semantics { contentDescription = name }) {
        val stroke = Stroke(1.6.dp.toPx())
        val w = size.width
        when (name) {
            "chevron" -> drawPath(Path().apply { moveTo(w * .3f, w * .4f); lineTo(w * .5f, w * .6f); lineTo(w * .7f, w * .4f) }, tint, style = stroke)
            "check" -> drawPath(Path().apply { moveTo(w * .2f, w * .5f); lineTo(w * .42f, w * .72f); lineTo(w * .8f, w * .3f) }, tint, style = stroke)
            "download" -> {
                drawLine(tint, Offset(w / 2, w * .15f), Offset(w / 2, w * .65f), stroke.width)
                drawPath(Path().apply { moveTo(w * .3f, w * .45f); lineTo(w / 2, w * .65f); lineTo(w * .7f, w * .45f) }, tint, style = stroke)
                drawLine(tint, Offset(w * .2f, w * .85f), Offset(w * .8f, w * .85f), stroke.width)
            }
            "search" -> {
                drawCircle(tint, w * .28f, Offset(w * .42f, w * .42f), style = stroke)
                drawLine(tint, Offset(w * .62f, w * .62f), Offset(w * .88f, w * .88f), stroke.width)
            }
            "style" -> drawStyleMark("Geometric", this)
            "reference" -> drawRoundRect(tint, Offset(w * .15f, w * .2f), androidx.compose.ui.geometry.Size(w * .7f, w * .6f), style = stroke)
            else -> drawCircle(tint, w * .35f, style = stroke)
        }
    }
}

@Composable
fun SearchMark(color: Color) = LineIcon("search", color = color)

@Composable
fun CheckGlyph() = LineIcon("check", color = accent)

/** A small sample mark for a style or logo type option. */
fun drawStyleMark(option: String, scope: DrawScope) = with(scope) {
    val w = size.width
    // floorMod keeps the folded hash in 0..3 even for negative hash codes, so a given name always
    // gets the same one of four shapes: ring, square, triangle or outlined diamond.
    when (Math.floorMod(option.hashCode(), 4)) {
        0 -> drawCircle(accent, w * .42f, style = Stroke(2.dp.toPx()))
        1 -> drawRect(accent, Offset(w * .12f, w * .12f), androidx.compose.ui.geometry.Size(w * .76f, w * .76f))
        2 -> drawPath(Path().apply { moveTo(w / 2, w * .08f); lineTo(w * .92f, w * .9f); lineTo(w * .08f, w * .9f); close() }, accent)
        else -> drawPath(Path().apply { moveTo(w / 2, 0f); lineTo(w, w / 2); lineTo(w / 2, w); lineTo(0f, w / 2); close() }, accent, style = Stroke(2.dp.toPx()))
    }
}

@Composable
fun SheetTitle(title: String, onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = ink)
        TextButton(onClose) { Text("Close") }
    }
}

@Composable
fun SecondarySheetLabel(text: String) = Text(text, color = ink, fontSize = 14.sp)

/** A saved project with the preview of its first finished output. */
@Composable
fun ProjectTile(activity: ComposeMainActivity, owner: String, item: JSONObject, modifier: Modifier, dark: Boolean, onClick: () -> Unit) {
    val outputs = item.optJSONArray("outputs") ?: JSONArray()
    // The preview uses the first output that has a file; with none, the tile shows the project's
    // status as placeholder text.
    val file = (0 until outputs.length()).map { outputs.optJSONObject(it)?.optString("file").orEmpty() }.firstOrNull { it.isNotEmpty() }
    // dark swaps the panel color for the screen background.
    Surface(onClick = onClick, modifier = modifier.padding(4.dp), shape = RoundedCornerShape(10.dp), color = if (dark) background else panel, border = BorderStroke(1.dp, border)) {
        Column(Modifier.padding(8.dp)) {
            OutputImage(activity, owner, item.optString("id"), file.orEmpty(), Modifier.fillMaxWidth().aspectRatio(1f), item.optString("status"))
            Text((if (item.optBoolean("favorite")) "★ " else "") + item.optString("name"), fontSize = 13.sp, maxLines = 1, fontWeight = FontWeight.SemiBold)
            Text(item.optString("status"), color = muted, fontSize = 11.sp)
        }
    }
}

@Composable
fun NativeEditor(activity: ComposeMainActivity, state: EditorUiState) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        // Phases other than the four named ones, such as "ready", show the top bar and the screen
        // chosen by screen; an unknown screen falls back to the create form.
        when (state.phase) {
            "checking" -> Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                Text(state.message, Modifier.padding(16.dp), color = muted)
            }
            "offline" -> Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                Text("You are offline", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Text(state.message, Modifier.padding(vertical = 12.dp), color = muted)
                // Retrying forces a refresh, which shows "Refreshing…" while it runs.
                Button({ activity.refresh(true) }, content = Slots.checkConnectionLabel)
                TextButton({ activity.finish() }, content = Slots.offlineCancelLabel)
            }
            "login" -> LoginView(activity, state)
            "verify" -> VerifyView(activity, state)
            else -> {
                TopBar(activity, state)
                when (state.screen) {
                    "history" -> HistoryView(activity, state)
                    "results" -> ResultsView(activity, state)
                    "account" -> AccountView(activity, state)
                    else -> CreateView(activity, state)
                }
            }
        }
    }
}

@Composable
private fun TopBar(activity: ComposeMainActivity, state: EditorUiState) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The back button appears on every screen but create and takes the same path as the system
        // back.
        if (state.screen != "create") IconButton({ activity.handleBack() }, Modifier.semantics { contentDescription = "Back" }, content = Slots.backIcon)
        Text(when (state.screen) { "history" -> "History"; "results" -> "Results"; "account" -> "Account"; else -> "AI Logo Maker" }, Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        // credits holds the status as JSON text; a missing balance reads as 0.
        val status = JSONObject(state.credits)
        // Unlimited accounts show "Unlimited" instead of a balance; tapping opens the account
        // screen.
        TextButton({ activity.destination("account") }) { Text(if (status.optBoolean("unlimited_credits")) "Unlimited" else "${status.optInt("balance")} credits", fontSize = 12.sp) }
        IconButton({ activity.menu() }, Modifier.semantics { contentDescription = "Menu" }, content = Slots.menuIcon)
    }
}

@Composable
private fun LoginView(activity: ComposeMainActivity, state: EditorUiState) {
    // These values live only while the view stays composed; switching tabs keeps typed text and
    // clears the error.
    var signup by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // Scrolls so the sign-up fields and links stay reachable with the keyboard open.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("AI Logo Maker", fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        if (state.message.isNotBlank()) Text(state.message, color = muted, fontSize = 12.sp)
        TabRow(if (signup) 1 else 0, containerColor = background) {
            Tab(!signup, { signup = false; error = "" }, text = Slots.logInTab)
            Tab(signup, { signup = true; error = "" }, text = Slots.createAccountTab)
        }
        // In log-in mode this field takes an email or a username; the "@" check applies only to
        // sign-up.
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text(if (signup) "Email" else "Email or username") }, singleLine = true, colors = fieldColors(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        if (signup) OutlinedTextField(username, { username = it.take(30) }, Modifier.fillMaxWidth(), label = Slots.usernameLabel, singleLine = true, colors = fieldColors())
        // Passwords are cut at 72 characters, usernames at 30.
        OutlinedTextField(password, { password = it.take(72) }, Modifier.fillMaxWidth(), label = Slots.passwordLabel, singleLine = true, visualTransformation = PasswordVisualTransformation(), colors = fieldColors())
        if (signup) {
            OutlinedTextField(confirm, { confirm = it.take(72) }, Modifier.fillMaxWidth(), label = Slots.confirmPasswordLabel, singleLine = true, visualTransformation = PasswordVisualTransformation(), colors = fieldColors())
            Text("Creating an account confirms you are 18 or older and agree to the terms.", color = muted, fontSize = 11.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ activity.external("https://app.example/legal") }, content = Slots.readLink)
                TextButton({ activity.external("https://app.example/terms") }, content = Slots.termsLink)
                TextButton({ activity.external("https://app.example/beta-terms") }, content = Slots.betaTermsLink)
                TextButton({ activity.external("https://app.example/privacy") }, content = Slots.privacyLink)
            }
        }
        if (error.isNotEmpty()) Text(error, color = Color(0xFFFFBFAD), fontSize = 12.sp)
        // Log-in needs a non-blank identifier and any password; sign-up also needs an "@", a
        // username, at least 8 password characters and a matching confirmation. Example: "a@b",
        // user "x" and "password1" typed twice is ready.
        val ready = email.isNotBlank() && password.isNotEmpty() && (!signup || (email.contains('@') && username.isNotBlank() && password.length >= 8 && password == confirm))
        Button({
            sending = true
            error = ""
            // sending stays true until the callback arrives; a null result clears the error.
            activity.authenticate(signup, email, username, password) { result -> sending = false; error = result.orEmpty() }
        }, Modifier.fillMaxWidth(), enabled = ready && !sending) { Text(if (sending) "Please wait…" else if (signup) "Create account" else "Log in") }
        if (!signup) TextButton({ activity.emailAction("password_recovery") }, content = Slots.forgotPasswordLabel)
    }
}

@Composable
private fun VerifyView(activity: ComposeMainActivity, state: EditorUiState) {
    val auth = JSONObject(state.auth)
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Verify your email", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        // The address comes from the account object in auth and is empty when missing.
        Text("Open the link we sent to ${auth.optJSONObject("account")?.optString("email").orEmpty()} to start creating.", color = muted)
        if (state.message.isNotBlank()) Text(state.message, color = muted, fontSize = 12.sp)
        // Checking again forces a refresh, which moves the phase to ready once the server reports
        // the email verified.
        Button({ activity.refresh(true) }, Modifier.fillMaxWidth(), content = Slots.checkAgainLabel)
        OutlinedButton({ activity.emailAction("verification_resend") }, Modifier.fillMaxWidth(), content = Slots.verifyResendLabel)
        TextButton({ activity.logoutNative() }, content = Slots.useAnotherAccountLabel)
    }
}

@Composable
private fun CreateView(activity: ComposeMainActivity, state: EditorUiState) {
    // The draft is read from the activity, not from state, and each remembered field is seeded
    // from it only on first composition.
    val draft = activity.draft
    var brand by remember { mutableStateOf(draft.optString("brand")) }
    var prompt by remember { mutableStateOf(draft.optString("instructions")) }
    var style by remember { mutableStateOf(draft.optString("style", styles[0])) }
    var logoType by remember { mutableStateOf(draft.optString("logo_type", logoTypes[0])) }
    var quality by remember { mutableStateOf(draft.optString("quality", "medium")) }
    // Colors come back from the draft's JSON array as strings; a missing array gives an empty
    // list.
    var colors by remember { mutableStateOf((0 until (draft.optJSONArray("colors")?.length() ?: 0)).map { draft.getJSONArray("colors").getString(it) }) }
    var hex by remember { mutableStateOf("") }
    var mockups by remember { mutableIntStateOf(activity.mockupCount()) }
    var notes by remember { mutableStateOf(draft.optString("mockup_instructions")) }
    // Parsed on each draw for the balance and trials shown beside the quote.
    val status = JSONObject(state.credits)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (state.message.isNotBlank()) Text(state.message, color = muted, fontSize = 12.sp)
        // The capped value is stored, so a pasted 100-character name keeps its first 80 in both
        // the field and the draft.
        OutlinedTextField(brand, { brand = it.take(80); activity.field("brand", brand) }, Modifier.fillMaxWidth(), label = Slots.brandNameLabel, singleLine = true, colors = fieldColors())
        OutlinedTextField(prompt, { prompt = it.take(1500); activity.field("instructions", prompt) }, Modifier.fillMaxWidth(), label = { Text("Instructions") }, placeholder = Slots.instructionsPlaceholder, minLines = 3, colors = fieldColors())
        StudioSelector("Style", style, styles, icon = "style") { style = it; activity.field("style", it) }
        StudioSelector("Logo type", logoType, logoTypes, icon = "reference") { logoType = it; activity.field("logo_type", it) }
        // Quality is stored lowercase and shown with a capital, so "medium" appears as "Medium".
        StudioSelector("Quality", quality.replaceFirstChar { it.titlecase(Locale.ROOT) }, qualities, icon = "check") { quality = it.lowercase(Locale.ROOT); activity.field("quality", quality) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Input stops at seven characters, the length of "#RRGGBB".
            OutlinedTextField(hex, { hex = it.take(7) }, Modifier.weight(1f), label = Slots.hexColorsLabel, singleLine = true, colors = fieldColors())
            // A color is added only as "#" plus six hex digits while fewer than five are listed,
            // and is saved uppercase, so "#a1b2c3" becomes "#A1B2C3".
            OutlinedButton({
                colors = colors + hex.uppercase(Locale.ROOT)
                hex = ""
                activity.field("colors", JSONArray(colors))
            }, enabled = hex.matches(Regex("#[0-9A-Fa-f]{6}")) && colors.size < 5, content = Slots.addColorLabel)
        }
        if (colors.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tapping a chip removes that color and saves the shorter list to the draft at once.
            colors.forEach { color ->
                TextButton({ colors = colors - color; activity.field("colors", JSONArray(colors)) }) {
                    // Each chip's swatch is parsed from its stored text.
                    Box(Modifier.size(14.dp).background(Color(android.graphics.Color.parseColor(color)), RoundedCornerShape(3.dp)))
                    Text(" $color ×", fontSize = 11.sp)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The row reads the draft on each redraw; pickReference and clearReference call
            // render(), which brings in the change.
            if (draft.optString("reference_file").isEmpty()) OutlinedButton({ activity.pickReference() }, enabled = !state.busy) { Text("Add logo reference", fontSize = 12.sp) }
            else { Text("Logo reference attached", Modifier.weight(1f), fontSize = 12.sp); TextButton({ activity.clearReference() }, content = Slots.removeReferenceLabel) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Mockups", Modifier.weight(1f))
            // The buttons keep the count in 0..8, the same range mockupCount() clamps to.
            IconButton({ mockups = (mockups - 1).coerceAtLeast(0); activity.field("mockups", mockups) }, Modifier.semantics { contentDescription = "Fewer mockups" }, content = Slots.fewerMockupsIcon)
            Text("$mockups", fontSize = 16.sp)
            IconButton({ mockups = (mockups + 1).coerceAtMost(8); activity.field("mockups", mockups) }, Modifier.semantics { contentDescription = "More mockups" }, content = Slots.moreMockupsIcon)
        }
        MockupCustomization(activity, notes, quality) { notes = it; activity.field("mockup_instructions", it) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The quote is read again on every redraw, so each edit above shows its price.
            val quote = runCatching { activity.totalQuote() }.getOrNull()
            // A null quote, as before pricing loads, shows "Quote unavailable".
            Text(if (quote == null) "Quote unavailable" else "Quote: $quote credits · Balance: ${status.optInt("balance")} · Trials: ${status.optInt("trial_generations_remaining")}", Modifier.weight(1f), color = muted, fontSize = 12.sp)
            TextButton({ activity.subscriptions() }, content = Slots.viewCreditsLabel)
        }
        // submit gets the brand and instructions from this view's state; the other choices are
        // already in the draft.
        Button({ activity.submit(brand, prompt) }, Modifier.fillMaxWidth(), enabled = !state.busy) { Text(if (state.busy) "Generating…" else "Generate") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Recent creations", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            TextButton({ activity.destination("history") }, content = Slots.seeAllLabel)
        }
    }
}

@Composable
private fun HistoryView(activity: ComposeMainActivity, state: EditorUiState) {
    var query by remember { mutableStateOf("") }
    // Reloads from disk on the IO dispatcher when the owner or revision changes; revision grows
    // with every state update, so a save made elsewhere shows up here.
    val projects by produceState(emptyList<JSONObject>(), state.owner, state.revision) {
        value = withContext(Dispatchers.IO) { loadSavedProjects(state, activity) }
    }
    // Case-insensitive match on the trimmed query; an empty query keeps every project.
    val filtered = projects.filter { it.optString("name").contains(query.trim(), true) }
    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = Slots.searchPlaceholder, leadingIcon = Slots.searchIcon, singleLine = true, colors = fieldColors())
    // Tells an empty history apart from a search with no matches.
    if (filtered.isEmpty()) Text(if (projects.isEmpty()) "No saved creations yet." else "No results", Modifier.padding(12.dp), color = muted)
    val content = HistoryItemContent(filtered, activity, state)
    LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxSize().padding(top = 8.dp)) {
        // Each cell is keyed by its project id and spans one of two columns, and all cells share
        // one content type.
        items(
            filtered.size,
            HistoryItemsKeyLambda({ (it as JSONObject).optString("id") }, filtered),
            HistoryItemsSpanLambda({ _, _ -> GridItemSpan(1) }, filtered),
            HistoryItemsContentTypeLambda(HistoryItemsDefaultContentType, filtered),
        ) { index -> with(content) { Item(index) } }
    }
}

@Composable
private fun ResultsView(activity: ComposeMainActivity, state: EditorUiState) {
    // With no open project the view shows only a short notice and returns.
    val project = state.project?.let { JSONObject(it) } ?: return Text("No project is open.", color = muted)
    // A project without an outputs array shows no rows.
    val outputs = project.optJSONArray("outputs") ?: JSONArray()
    var menu by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<JSONObject?>(null) }
    var revise by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text((if (project.optBoolean("favorite")) "★ " else "") + project.optString("name"), Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Box {
                IconButton({ menu = true }, Modifier.semantics { contentDescription = "Project options" }, content = Slots.projectOptionsIcon)
                DropdownMenu(menu, { menu = false }) { DropdownMenuItem(Slots.projectActionsLabel, { menu = false; activity.projectActions() }) }
            }
        }
        if (state.message.isNotBlank()) Text(state.message, color = muted, fontSize = 12.sp)
        if (state.busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            // Stop waiting goes through handleBack, which leaves results for history.
            OutlinedButton({ activity.handleBack() }, Modifier.fillMaxWidth(), content = Slots.stopWaitingLabel)
        }
        for (i in 0 until outputs.length()) {
            val output = outputs.getJSONObject(i)
            val file = output.optString("file")
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutputImage(activity, state.owner, project.optString("id"), file, Modifier.size(72.dp))
                // Tapping opens the full preview only for outputs that have a file.
                TextButton({ if (file.isNotEmpty()) preview = output }, Modifier.weight(1f)) {
                    Column(Modifier.fillMaxWidth()) {
                        Text(output.optString("label"), fontWeight = FontWeight.SemiBold)
                        // An output's error text replaces its state when present.
                        Text(output.optString("error").ifEmpty { output.optString("state") }, color = muted, fontSize = 11.sp)
                    }
                }
                // Download appears only for outputs with a saved file.
                if (file.isNotEmpty()) IconButton({ downloadOutput(activity, project, file) }, Modifier.semantics { contentDescription = "Download ${output.optString("label")}" }, content = Slots.downloadIcon)
            }
        }
        // Actions are hidden during a generation, since generating() ignores calls while busy.
        if (!state.busy) {
            // An output counts as unfinished when it has a request_id but its state is not
            // "completed".
            val unfinished = (0 until outputs.length()).any { outputs.getJSONObject(it).has("request_id") && outputs.getJSONObject(it).optString("state") != "completed" }
            // Checking status resumes without new input, asking about the saved requests of the
            // open project.
            if (unfinished || project.optString("status") != "completed") Button({ activity.runGeneration(null, 0, true) }, Modifier.fillMaxWidth(), content = Slots.checkStatusLabel)
            OutlinedButton({ revise = true }, Modifier.fillMaxWidth(), content = Slots.reviseLabel)
            OutlinedButton({ adding = true }, Modifier.fillMaxWidth(), content = Slots.addMockupsLabel)
            // Sets the activity's overlay sheet to "export"; that sheet is drawn outside this
            // view.
            Button({ activity.overlays.sheet = "export" }, Modifier.fillMaxWidth(), content = Slots.downloadExportLabel)
            OutlinedButton({ activity.exportSet("pdf") }, Modifier.fillMaxWidth(), content = Slots.pdfLabel)
        }
    }
    // The dialogs come after the column so they sit on top; each clears its own flag when closed.
    preview?.let { output -> FullPreview(activity, state.owner, project, output) { preview = null } }
    if (revise) ReviseDialog(activity) { revise = false }
    if (adding) AddMockupsDialog(activity) { adding = false }
}

@Composable
private fun OutputImage(activity: ComposeMainActivity, owner: String, projectId: String, file: String, modifier: Modifier, placeholder: String = "") {
    // Keyed on owner, project and file, so a changed file reloads; an invalid name or unreadable
    // file leaves the placeholder.
    val bitmap by produceState<Bitmap?>(null, owner, projectId, file) {
        value = if (file.isEmpty()) null else withContext(Dispatchers.IO) { runCatching { loadLocalImagePreview(activity.local.asset(owner, projectId, file)) }.getOrNull() }
    }
    Box(modifier.background(Color.White, RoundedCornerShape(6.dp)), contentAlignment = Alignment.Center) {
        // The white box keeps transparent images visible; without a bitmap the placeholder text is
        // shown.
        bitmap?.let { Image(it.asImageBitmap(), file, Modifier.fillMaxSize()) } ?: Text(placeholder, color = Color.DarkGray, fontSize = 11.sp)
    }
}

private fun downloadOutput(activity: ComposeMainActivity, project: JSONObject, file: String) {
    activity.task {
        // Runs on the work executor and reads the owner from the activity when the task runs; a
        // failure reaches reportFailure.
        val saved = NativeExports.download(activity, activity.local.asset(activity.owner, project.getString("id"), file), file)
        activity.ui { activity.toast("Saved ${saved.name} to Downloads.") }
    }
}

@Composable
private fun FullPreview(activity: ComposeMainActivity, owner: String, project: JSONObject, output: JSONObject, close: () -> Unit) {
    // Zoom and pan survive redraws of the dialog until Fit resets them.
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val file = output.optString("file")
    Dialog(close) {
        Surface(shape = RoundedCornerShape(12.dp), color = panel) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(output.optString("label"), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    IconButton({ downloadOutput(activity, project, file) }, content = Slots.previewDownloadIcon)
                }
                // The gesture handler changes scale and offset, which the image applies through
                // graphicsLayer.
                Box(Modifier.fillMaxWidth().aspectRatio(1f).background(Color.White).pointerInput(Unit, FullPreviewGestureHandler(scale, offset))) {
                    OutputImage(activity, owner, project.optString("id"), file, Modifier.fillMaxSize().graphicsLayer(scaleX = scale.floatValue, scaleY = scale.floatValue, translationX = offset.value.x, translationY = offset.value.y).semantics { contentDescription = "Full preview" })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedButton({ scale.floatValue = 1f; offset.value = Offset.Zero }, content = Slots.fitLabel)
                    OutlinedButton(close, content = Slots.closeLabel)
                }
                Button({ downloadOutput(activity, project, file) }, Modifier.fillMaxWidth(), content = Slots.downloadOutputLabel)
                OutlinedButton({
                    // A name that fails validation shares nothing; ".jpg" files are shared as
                    // JPEG, others as PNG.
                    runCatching { activity.local.asset(owner, project.getString("id"), file) }.getOrNull()?.let { NativeExports.share(activity, it, if (file.endsWith(".jpg")) "image/jpeg" else "image/png") }
                }, Modifier.fillMaxWidth(), content = Slots.shareOutputLabel)
            }
        }
    }
}

@Composable
private fun ReviseDialog(activity: ComposeMainActivity, close: () -> Unit) {
    var change by remember { mutableStateOf("") }
    // The dialog closes before the revision starts; the text is capped at 1000 characters,
    // trimmed, and must not be blank.
    AlertDialog(
        onDismissRequest = close,
        containerColor = panel,
        title = Slots.reviseTitle,
        text = { OutlinedTextField(change, { change = it.take(1000) }, label = Slots.changeLabel, placeholder = Slots.changePlaceholder, minLines = 3, colors = fieldColors()) },
        confirmButton = { Button({ close(); activity.runRevision(change.trim()) }, enabled = change.isNotBlank()) { Text("Revise") } },
        dismissButton = { TextButton(close, content = Slots.reviseCancelLabel) },
    )
}

@Composable
private fun AddMockupsDialog(activity: ComposeMainActivity, close: () -> Unit) {
    var count by remember { mutableIntStateOf(1) }
    AlertDialog(
        onDismissRequest = close,
        containerColor = panel,
        title = Slots.addMockupsTitle,
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton({ count = (count - 1).coerceAtLeast(1) }, Modifier.semantics { contentDescription = "Fewer mockups" }, content = Slots.addMockupsFewerIcon)
                Text("$count", fontSize = 18.sp)
                // The count stays between 1 and 8 and goes to runAddMockups on Add.
                IconButton({ count = (count + 1).coerceAtMost(8) }, Modifier.semantics { contentDescription = "More mockups" }, content = Slots.addMockupsMoreIcon)
            }
        },
        confirmButton = { Button({ close(); activity.runAddMockups(count) }) { Text("Add") } },
        dismissButton = { TextButton(close) { Text("Cancel") } },
    )
}

@Composable
private fun AccountView(activity: ComposeMainActivity, state: EditorUiState) {
    // A missing account leaves the name and email empty.
    val account = JSONObject(state.auth).optJSONObject("account") ?: JSONObject()
    val status = JSONObject(state.credits)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(if (status.optBoolean("unlimited_credits")) "Unlimited internal credits" else "${status.optInt("balance")} credits", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        // Shows the display name, or the username when it is empty.
        Text(account.optString("display_name").ifEmpty { account.optString("username") }, fontWeight = FontWeight.SemiBold)
        Text(account.optString("email"), color = muted)
        if (state.message.isNotBlank()) Text(state.message, color = muted, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        AccountButton(Slots.editProfileLabel) { activity.editProfile() }
        // A forced refresh shows "Account refreshed." when it succeeds.
        AccountButton(Slots.refreshAccountLabel) { activity.refresh(true) }
        AccountButton(Slots.plansLabel) { activity.subscriptions() }
        // Resending verification is offered only while the email is unverified.
        if (!account.optBoolean("email_verified")) AccountButton(Slots.accountResendLabel) { activity.emailAction("verification_resend") }
        AccountButton(Slots.passwordRecoveryLabel) { activity.emailAction("password_recovery") }
        // Restores projects from a chosen ZIP into this owner's folders.
        AccountButton(Slots.importBackupLabel) { activity.importBackup() }
        AccountButton(Slots.supportLabel) { activity.external("mailto:support@studio.example") }
        AccountButton(Slots.privacyPolicyLabel) { activity.external("https://app.example/privacy") }
        AccountButton(Slots.signOutLabel) { activity.logoutNative() }
    }
}

@Composable
private fun ColumnScope.AccountButton(label: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit, onClick: () -> Unit) {
    // Full-width outlined button using this file's border color, with label drawn inside its row.
    OutlinedButton(onClick, Modifier.fillMaxWidth(), border = BorderStroke(1.dp, border), content = label)
}
