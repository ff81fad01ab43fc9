/*
 * Two authentication stages, declared in order: UID entry, then code.
 */
package de.brasatra.hdsky.model

enum class AuthStep {
    UID,
    CODE,
}
