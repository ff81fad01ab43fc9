package de.brasatra.hdsky.data

class HDSkySiteException(message: String) : Exception(message)
