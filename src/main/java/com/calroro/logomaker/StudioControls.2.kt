package com.calroro.logomaker

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
        // The weight lets the text column take the space left after both icons, so the chevron
        // stays at the far end and a long value is cut to one line.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(title, color = muted, fontSize = 10.sp)
            Text(value, color = ink, fontSize = 13.sp, maxLines = 1)
        }
        LineIcon("chevron", color = muted)
    }
}

@Composable
fun ColumnScope.DropdownItems(values: List<String>, onSelect: (String) -> Unit, title: String, expanded: MutableState<Boolean>, selectedValue: String) {
    values.forEach { value ->
        DropdownMenuItem(
            text = {
                Column {
                    Text(value)
                    // Only the "Quality" selector gets a second caption line; any value other than
                    // "High" or "Low" falls to the balanced caption, so the menu shows text even
                    // for unlisted values.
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
    setExpanded(expanded, false)
}

private fun selectedValue(quality: MutableState<String>) = quality.value
