/*
 * Lifecycle states of a route test; IDLE is the default status in EmbyRouteHealth.
 */
package de.brasatra.hdsky.model

enum class EmbyRouteTestStatus { IDLE, TESTING, ONLINE, OFFLINE }
