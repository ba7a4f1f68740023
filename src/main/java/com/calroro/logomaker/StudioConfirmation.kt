/*
 * Bundles a confirmation prompt's text, button labels, dismissibility and the action to run.
 */
package com.calroro.logomaker

data class StudioConfirmation(
    val title: String,
    val message: String,
    val primary: String,
    val secondary: String = "Cancel",
    val dismissible: Boolean = true,
    val action: () -> Unit,
)
