/*
 * Lists the owner's saved projects; a blank owner or any thrown failure gives an empty list.
 */
package com.calroro.logomaker

import org.json.JSONObject

suspend fun loadSavedProjects(state: EditorUiState, activity: ComposeMainActivity): List<JSONObject> = runCatching {
    if (state.owner.isBlank()) emptyList() else activity.local.list(state.owner)
}.getOrDefault(emptyList())
