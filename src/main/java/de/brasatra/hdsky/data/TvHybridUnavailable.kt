/*
 * Exception the verify step throws when a re-fetched summary scope differs.
 */
package de.brasatra.hdsky.data

class TvHybridUnavailable : Exception("摘要权限范围不匹配")
