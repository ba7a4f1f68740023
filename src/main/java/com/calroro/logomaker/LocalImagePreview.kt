/*
 * Loads a preview bitmap of a local file, which may be null.
 */
package com.calroro.logomaker

import android.graphics.Bitmap
import java.io.File

suspend fun loadLocalImagePreview(file: File): Bitmap? = NativeExports.preview(file, 1400)
