package com.rallerio.sstp_connect.sstp_connect.unit.sstp

import com.rallerio.sstp_connect.sstp_connect.debug.ParsingDataUnitException
import java.nio.ByteBuffer

/**
 * An SSTP control packet. Its 8-byte header holds the version (1.0), the C bit that marks a
 * control packet, a 12-bit total length, the message type and the number of attributes.
 */
internal abstract class ControlPacket {
    /**
     * The message type that the concrete packet carries.
     */
    internal abstract val type: Short

    private var givenLength = 0
    private var givenNumAttribute = 0

    abstract fun getLength(): Int

    abstract fun getNumAttribute(): Int

    abstract fun read(buffer: ByteBuffer)

    abstract fun write(buffer: ByteBuffer)

    /**
     * The length and attribute count as the header read them, to be checked against the packet.
     */
    fun getGivenLength(): Int = givenLength

    fun getGivenNumAttribute(): Int = givenNumAttribute

    protected fun readHeader(buffer: ByteBuffer) {
        val version = buffer.get()
        val cBit = buffer.get()
        givenLength = buffer.short.toInt() and 0x0FFF
        val givenType = buffer.short
        givenNumAttribute = buffer.short.toInt() and 0xFFFF
        if (version != VERSION || cBit != C_BIT || givenType != type) throw ParsingDataUnitException()
    }

    protected fun writeHeader(buffer: ByteBuffer) {
        buffer.put(VERSION)
        buffer.put(C_BIT)
        buffer.putShort(getLength().toShort())
        buffer.putShort(type)
        buffer.putShort(getNumAttribute().toShort())
    }

    private companion object {
        const val VERSION: Byte = 0x10
        const val C_BIT: Byte = 0x01
    }
}
