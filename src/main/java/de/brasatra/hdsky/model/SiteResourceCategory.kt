/*
 * Plain pair of a numeric category id and its display name.
 */
package de.brasatra.hdsky.model

data class SiteResourceCategory(val id: Int, val name: String)
