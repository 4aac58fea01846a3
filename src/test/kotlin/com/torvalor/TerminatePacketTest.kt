/*
 * Tests TerminatePacket's write and read on their own, with no Android runtime, through a subclass
 * that only fixes the packet type. Each packet is written into a buffer of exactly getLength bytes
 * and flipped for reading. The tests check the round trip with and without StatusInfo, and that a
 * bad attribute count or length makes read fail.
 */
package com.torvalor

import com.rallerio.sstp_connect.sstp_connect.OnSstpStatusChangeListener
import com.rallerio.sstp_connect.sstp_connect.SstpStatusNotifier
import com.rallerio.sstp_connect.sstp_connect.debug.ParsingDataUnitException
import com.rallerio.sstp_connect.sstp_connect.unit.sstp.StatusInfo
import com.rallerio.sstp_connect.sstp_connect.unit.sstp.TerminatePacket
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class TerminatePacketTest {
    /** A call-disconnect packet, one of the SSTP packets that end a call. */
    private class DisconnectPacket : TerminatePacket() {
        override val type: Short = 6
    }

    /**
     * flip sets the limit to the bytes written and the position back to zero, so read starts at
     * the packet's first byte.
     */
    private fun written(packet: TerminatePacket) = ByteBuffer.allocate(packet.getLength()).also { packet.write(it) }.flip()

    @Test
    fun aPacketIsWrittenAndReadBackWithAndWithoutStatusInfo() {
        val bare = written(DisconnectPacket())
        assertArrayEquals(byteArrayOf(0x10, 1, 0, 8, 0, 6, 0, 0), bare.array())
        assertNull(DisconnectPacket().apply { read(bare) }.statusInfo)

        val packet = DisconnectPacket().apply {
            statusInfo = StatusInfo().apply { targetId = 3; status = 0x10; holder = byteArrayOf(1, 2) }
        }
        val buffer = written(packet)
        // 22 is the 8 bytes of the bare packet plus 14 for the status info with its two-byte
        // holder.
        assertEquals(22, buffer.limit())
        val read = DisconnectPacket().apply { read(buffer) }
        assertEquals(3.toByte(), read.statusInfo!!.targetId)
        assertEquals(0x10, read.statusInfo!!.status)
        assertArrayEquals(byteArrayOf(1, 2), read.statusInfo!!.holder)
    }

    @Test
    fun twoAttributesReportAnErrorAndFailToParse() {
        val statuses = mutableListOf<String>()
        SstpStatusNotifier.setOnSstpStatusChangeListener(object : OnSstpStatusChangeListener {
            override fun onSstpStatusChanged(status: String) {
                statuses += status
            }
        })
        // Byte 7 is set to 2, so the packet claims two attributes. Read must throw and send one
        // "error" to the listener, which is cleared afterwards so other tests don't receive
        // statuses.
        val buffer = written(DisconnectPacket()).also { it.put(7, 2) }
        assertThrows(ParsingDataUnitException::class.java) { DisconnectPacket().read(buffer) }
        assertEquals(listOf("error"), statuses)
        SstpStatusNotifier.setOnSstpStatusChangeListener(null)
    }

    @Test
    fun aLengthThatDoesNotMatchFailsToParse() {
        // The 8 written bytes sit in a 16-byte buffer whose limit flip sets to 8. Byte 3 then
        // claims 16, so read is expected to hit an AssertionError.
        val buffer = ByteBuffer.allocate(16).put(written(DisconnectPacket())).flip().also { it.put(3, 16) }
        assertThrows(AssertionError::class.java) { DisconnectPacket().read(buffer) }
    }
}
