package com.rallerio.sstp_connect.sstp_connect.debug

/**
 * Thrown when a received data unit cannot be parsed.
 */
class ParsingDataUnitException : Exception("Failed to parse a data unit")

fun assertAlways(value: Boolean) {
    if (!value) throw AssertionError("Assertion failed")
}
