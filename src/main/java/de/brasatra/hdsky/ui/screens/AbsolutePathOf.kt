/*
 * Returns the file's absolute path, resolving a relative path first.
 */
package de.brasatra.hdsky.ui.screens

import java.io.File

fun absolutePathOf(file: File): String = file.absolutePath
