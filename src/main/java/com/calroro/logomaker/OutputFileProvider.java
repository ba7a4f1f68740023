/*
 * Subclasses FileProvider without changes, inheriting all of its behavior.
 */
package com.calroro.logomaker;

import androidx.core.content.FileProvider;

public final class OutputFileProvider extends FileProvider {}
