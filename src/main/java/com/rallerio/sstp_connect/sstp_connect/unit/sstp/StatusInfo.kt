package com.rallerio.sstp_connect.sstp_connect.unit.sstp

import com.rallerio.sstp_connect.sstp_connect.debug.ParsingDataUnitException
import java.nio.ByteBuffer

/**
 * The Status Info attribute: which attribute a status is about, the status, and up to 64 bytes of
 * the value that caused it.
 */
internal class StatusInfo {
    internal var targetId: Byte = 0
    internal var status: Int = 0
    internal var holder = ByteArray(0)

    /**
     * A 4-byte attribute header and 8 bytes of reserved field, target id and status, then the
     * value.
     */
    fun getLength(): Int = 12 + holder.size

    fun read(buffer: ByteBuffer) {
        buffer.get() // reserved
        val id = buffer.get()
        val length = buffer.short.toInt() and 0x0FFF
        if (id != ID || length !in 12..12 + MAX_VALUE_SIZE) throw ParsingDataUnitException()
        buffer.position(buffer.position() + 3) // reserved
        targetId = buffer.get()
        status = buffer.int
        holder = ByteArray(length - 12).also { buffer.get(it) }
    }

    fun write(buffer: ByteBuffer) {
        buffer.put(0)
        buffer.put(ID)
        buffer.putShort(getLength().toShort())
        buffer.put(ByteArray(3))
        buffer.put(targetId)
        buffer.putInt(status)
        buffer.put(holder)
    }

    private companion object {
        const val ID: Byte = 2
        const val MAX_VALUE_SIZE = 64
    }
}
