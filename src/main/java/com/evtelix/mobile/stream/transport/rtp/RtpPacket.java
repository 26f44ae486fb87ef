/*
 * Gives RTP code the same Annex B start code that Packet defines.
 */
package com.evtelix.mobile.stream.transport.rtp;

import com.evtelix.mobile.stream.transport.Packet;

public class RtpPacket {
    public static final byte[] ANNEX_B_START_CODE = Packet.ANNEX_B_START_CODE;
}
