/*
 * Formats one byte as two lowercase hex digits.
 */
package de.brasatra.hdsky.data

private object HexByte : (Byte) -> CharSequence {
    /**
     * Masking with 0xff makes byte -1 come out as "ff" instead of a negative number.
     */
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte.toInt() and 0xff)
}
