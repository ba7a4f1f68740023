package com.calroro.logomaker

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Accent-coloured shadow shown around a control while it is active.
fun Modifier.studioGlow(active: Boolean = true): Modifier =
    if (active) shadow(9.dp, RoundedCornerShape(12.dp), false, accent.copy(alpha = 0.12f), accent.copy(alpha = 0.18f)) else this

// A labelled picker that opens a dropdown for short option lists or a searchable bottom sheet for longer ones.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioSelector(label: String, value: String, options: List<String>, modifier: Modifier = Modifier, icon: String = "style", selected: (String) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    Box(modifier) {
        // Keyed on label so the description lambda is rebuilt only when the label changes, not on
        // every recomposition.
        val semantics = remember(label) {
            { sp: SemanticsPropertyReceiver ->
                sp.contentDescription = "Choose $label"
            }
        }
        // Glow and accent border both follow expanded, marking the control while its picker is
        // open.
        Surface(
            onClick = { expanded.value = true },
            modifier = Modifier.fillMaxWidth().studioGlow(expanded.value).semantics(false, semantics),
            shape = RoundedCornerShape(10.dp),
            color = panel,
            border = BorderStroke(1.dp, if (expanded.value) accent else border)
        ) { selectorSurfaceContent(icon = icon, label = label, value = value) }
        // Lists of five or fewer use the anchored dropdown; six or more switch to the searchable
        // sheet.
        if (expanded.value && options.size <= 5) {
            DropdownMenu(expanded = true, onDismissRequest = { dismissDropdownMenu(expanded) }) {
                dropdownOptions(options = options, selected = selected, label = label, expanded = expanded, value = value)
            }
        }
    }
    // The sheet sits outside the Box so it is not anchored to the control; the size threshold
    // mirrors the dropdown check, so exactly one of the two shows while expanded.
    if (expanded.value && options.size > 5) {
        // Query is remembered only while the sheet is composed, so reopening the sheet starts with
        // an empty search.
        val query = remember { mutableStateOf("") }
        val search = currentSearch(query)
        // Matching ignores case; with an empty search every option passes, so the sheet starts
        // with the full list.
        val filtered = options.filter { it.contains(search, true) }
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { dismissSheet(expanded) },
            sheetState = sheetState,
            containerColor = panel,
            contentColor = ink
        ) {
            sheetOptions(
                label = label,
                options = filtered,
                value = value,
                selected = selected,
                expanded = expanded,
                query = query
            )
        }
    }
}
