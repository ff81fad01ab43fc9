package de.brasatra.hdsky.data

class HDSkyAuthRequiredException : Exception("")
