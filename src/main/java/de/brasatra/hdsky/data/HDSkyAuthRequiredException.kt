/*
 * Signals an expired HDSky login that needs a fresh sign-in.
 */
package de.brasatra.hdsky.data

class HDSkyAuthRequiredException : Exception("HDSKY 登录已失效，请重新登录")
