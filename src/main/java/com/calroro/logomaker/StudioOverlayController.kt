package com.calroro.logomaker

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

class StudioOverlayController {
    /**
     * Each overlay is Compose state, so assigning null hides it on the next recomposition.
     */
    var sheet by mutableStateOf<String?>(null)
    var confirmation by mutableStateOf<StudioConfirmation?>(null)
    var emailAction by mutableStateOf<String?>(null)
    var profile by mutableStateOf<JSONObject?>(null)
    var resetToken by mutableStateOf<String?>(null)
    var rename by mutableStateOf(false)
    var updatePercent by mutableStateOf<Int?>(null)
    /**
     * Plain field, not Compose state, so setting it never triggers recomposition; only
     * updatePercent drives the progress UI.
     */
    var cancelUpdate: (() -> Unit)? = null

    /**
     * Shows a dismissible confirmation that runs [action] when confirmed.
     */
    fun confirm(title: String, message: String, primary: String, secondary: String, action: Runnable) {
        confirmation = StudioConfirmation(title, message, primary, secondary) { action.run() }
    }

    /**
     * Shows update progress and keeps [cancel] as the way to abort it.
     */
    fun progress(percent: Int, cancel: Runnable) {
        updatePercent = percent
        // Wrapped in a lambda so callers can pass a Java Runnable while the UI calls a Kotlin
        // function.
        cancelUpdate = { cancel.run() }
    }

    /**
     * Hides the update progress and drops its cancel action.
     */
    fun endProgress() {
        updatePercent = null
        cancelUpdate = null
    }
}
