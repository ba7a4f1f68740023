/*
 * Renders a collapsible panel where the user types mockup directions and attaches, replaces or
 * removes a reference image held on the activity. Typed text goes up through onNotes, while the
 * reference bytes are read from the activity and decoded into a small preview on an IO thread
 * whenever they change. Inputs are disabled while the activity is busy or a reference is still
 * loading, and a footer prices the reference for the given quality.
 */
package com.calroro.logomaker

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.take
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
internal fun MockupCustomization(
    activity: ComposeMainActivity,
    notes: String,
    quality: String,
    onNotes: (String) -> Unit,
) {
    // Keyed on activity.owner, so the panel collapses again when the owner changes;
    // rememberSaveable keeps the open flag across configuration changes.
    val open = rememberSaveable(activity.owner) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        TextButton(onClick = { open.value = !open.value }, modifier = Modifier.semantics { contentDescription = "Customize mockups" }, contentPadding = PaddingValues(0.dp)) {
            // The attached marker shows even while the panel is collapsed.
            Text((if (open.value) "▾ " else "▸ ") + "Customize mockups" + (if (activity.mockupReference != null) " · reference attached" else ""), fontSize = 12.sp)
        }
        if (open.value) {
            val enabled = !activity.busy && !activity.mockupReferenceLoading
            // Input past 500 characters is cut off, not rejected.
            OutlinedTextField(notes, { onNotes(it.take(500)) }, modifier = Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Mockup directions") }, placeholder = { Text("Scene, surface, lighting…") }, maxLines = 4, minLines = 2, colors = fieldColors())
            val reference = activity.mockupReference
            // Decodes a downsampled (max ~240px) preview of the reference off the main thread
            val preview by produceState<Bitmap?>(initialValue = null, reference) {
                // produceState restarts when the reference changes; a null reference clears the
                // preview to null.
                value = reference?.let { bytes ->
                    withContext(Dispatchers.IO) {
                        // This first pass reads only the dimensions. If the bytes cannot be
                        // decoded, outWidth and outHeight stay at -1, so the loop below ends at
                        // once and the real decode returns null.
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                        var scale = 1
                        // Scale doubles until both sides fit within 240. For a 1000x600 image:
                        // 1000, then 500, then 250, then 125, so scale ends at 8.
                        while (Math.max(bounds.outWidth / scale, bounds.outHeight / scale) > 240) scale *= 2
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = scale })
                            ?.let { NativeGeneration.orientReference(it, bytes) }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                preview?.let { Image(it.asImageBitmap(), "Mockup reference preview", Modifier.size(44.dp)) }
                OutlinedButton({ activity.pickMockupReference() }, enabled = enabled, modifier = Modifier.weight(1f)) {
                    Text(if (activity.mockupReferenceLoading) "Loading reference…" else if (reference == null) "Add mockup reference" else "Change reference", fontSize = 12.sp)
                }
                // Offered only when a reference exists, and locked under the same conditions as
                // the other inputs.
                if (reference != null) TextButton({ activity.clearMockupReference() }, enabled = !activity.busy && !activity.mockupReferenceLoading) { Text("Remove mockup reference", fontSize = 12.sp) }
            }
            val quotes = activity.config.optJSONObject("mockup_quotes")
            val quote = quotes?.optJSONObject(quality)
            // With a quote, the value is never null: it falls back to the status map, then to 0.
            // Without a quote, it is null only when the status lacks image_reference_credits; a
            // missing quality key there gives 0.
            val creditCost = if (quote != null) {
                quote.optInt("additional_reference_credits", activity.status.optJSONObject("image_reference_credits")?.optInt(quality) ?: 0)
            } else activity.status.optJSONObject("image_reference_credits")?.optInt(quality)
            val costText = creditCost?.let { " Optional reference: +$it credits per mockup." } ?: " Reference cost is included in the quote when available."
            Text("Your logo stays the source. This image guides the scene, surface or lighting; its branding is ignored. Text directions add no charge.$costText", color = muted, fontSize = 11.sp)
        }
    }
}
