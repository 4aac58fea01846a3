/*
 * Base for SSTP control packets that carry at most one status-info attribute. read parses the
 * header, then zero or one StatusInfo, and checks the declared length. write emits the header,
 * then the optional attribute. getLength and getNumAttribute both follow whether statusInfo is
 * set.
 */
package com.rallerio.sstp_connect.sstp_connect.unit.sstp

import com.rallerio.sstp_connect.sstp_connect.SstpStatusNotifier
import com.rallerio.sstp_connect.sstp_connect.debug.ParsingDataUnitException
import com.rallerio.sstp_connect.sstp_connect.debug.assertAlways
import java.nio.ByteBuffer

internal abstract class TerminatePacket : ControlPacket() {
    internal var statusInfo: StatusInfo? = null

    override fun getLength(): Int {
        // Example: a StatusInfo of length L gives L + 8; with no StatusInfo the result is 8.
        return (statusInfo?.getLength() ?: 0) +
                // length of SstpControlPacket
                8
    }

    override fun getNumAttribute(): Int {
        return if (statusInfo != null) 1 else 0
    }

    override fun read(buffer: ByteBuffer) {
        readHeader(buffer)

        // An attribute count other than 0 or 1 reports "error" through SstpStatusNotifier and
        // aborts parsing with ParsingDataUnitException.
        statusInfo = when (getGivenNumAttribute()) {
            0 -> null
            1 -> StatusInfo().apply {
                read(buffer)
            }

            else -> {
                // If parseError
                SstpStatusNotifier.notifyStatus("error")
                throw ParsingDataUnitException()
            }
        }

        // Un-spec
        assertAlways(getGivenLength() == getLength())
    }

    override fun write(buffer: ByteBuffer) {
        writeHeader(buffer)
        statusInfo?.write(buffer)
    }
}
