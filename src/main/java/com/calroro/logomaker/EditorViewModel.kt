package com.calroro.logomaker

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class EditorViewModel : ViewModel() {
    /**
     * Replaced on every update, so Compose redraws whatever changed; revision counts the updates
     * so an edit made in place still reaches the screen.
     */
    var state by mutableStateOf(EditorUiState())
        private set

    /**
     * Copies the activity's fields into a fresh state. The JSON objects travel as text, so each
     * screen parses its own copy and cannot change the activity's objects through them.
     */
    fun update(activity: MainActivity) {
        state = EditorUiState(
            phase = activity.phase,
            screen = activity.screen,
            owner = activity.owner,
            message = activity.message,
            busy = activity.busy,
            online = activity.online,
            auth = activity.auth.toString(),
            credits = activity.status.toString(),
            config = activity.config.toString(),
            project = activity.project?.toString(),
            revision = state.revision + 1,
        )
    }
}
