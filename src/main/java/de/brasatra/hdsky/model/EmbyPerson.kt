/*
 * Person with required id and name; role and image URL default empty.
 */
package de.brasatra.hdsky.model

data class EmbyPerson(
    val id: String,
    val name: String,
    val role: String = "",
    val imageUrl: String = ""
)
