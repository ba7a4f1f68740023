/*
 * Holds one immutable snapshot of editor screen state; auth, credits and config default to empty
 * JSON object text.
 */
package com.calroro.logomaker

data class EditorUiState(
    val phase: String = "checking",
    val screen: String = "create",
    val owner: String = "",
    val message: String = "Connecting…",
    val busy: Boolean = false,
    val online: Boolean = false,
    val auth: String = "{}",
    val credits: String = "{}",
    val config: String = "{}",
    val project: String? = null,
    val revision: Int = 0,
)
