/*
 * Renders one saved project as a grid tile; a tap opens it in the results screen unless the editor
 * is busy.
 */
package com.calroro.logomaker

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class HistoryItemContent(
    private val items: List<JSONObject>,
    private val activity: ComposeMainActivity,
    private val state: EditorUiState,
) {

    @Composable
    fun LazyGridItemScope.Item(index: Int) {
        // The index must fall within items, or the lookup throws.
        val project = items[index]
        ProjectTile(
            activity = activity,
            owner = state.owner,
            item = project,
            modifier = Modifier.fillMaxWidth(),
            dark = false,
            onClick = {
                if (!state.busy) {
                    activity.project = project
                    activity.message = "All saved outputs restored."
                    activity.destination("results")
                }
            },
        )
    }
}
