/*
 * Both mappings return the id unchanged, so local and cloud library ids are identical.
 */
package de.brasatra.hdsky.ui

fun cloudId(id: String): String = id

fun localId(id: String): String = id
