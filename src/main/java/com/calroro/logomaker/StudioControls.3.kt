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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
private fun ColumnScope.StudioSelectorSheet(
    title: String,
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    openState: MutableState<Boolean>,
    queryState: MutableState<String>
) {
    // imePadding keeps the search field and list above the on-screen keyboard while typing.
    Column(
        modifier = Modifier.fillMaxWidth().imePadding().padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // Locale.ROOT keeps the lowercasing the same on every device locale, e.g. "Logo type"
        // becomes "choose logo type".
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

        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 390.dp),
            contentPadding = PaddingValues(bottom = 20.dp)
        ) {
            // Selection is matched by string equality, so duplicate option strings would all show
            // as selected.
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
                        // Only the "Style" and "Logo type" sheets show a style thumbnail per row;
                        // the match is on the exact title text, so renaming a title drops its
                        // thumbnails.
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
            // Options arrive already filtered, so an empty list means the search matched nothing;
            // without this item the list would show blank space.
            if (options.isEmpty()) {
                item { Text("No results", color = muted, modifier = Modifier.padding(12.dp)) }
            }
        }
        // The footer appears under the same two titles that get style thumbnails, so it only shows
        // when the rows carry illustrations.
        if (title == "Style" || title == "Logo type") {
            Text("Illustrative style guides", color = muted, fontSize = 11.sp, modifier = Modifier.padding(bottom = 14.dp))
        }
    }
}

/**
 * Draws a 44dp thumbnail for a style option, either sample letters or a drawn mark.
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
