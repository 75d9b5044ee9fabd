package com.milezo.sdxandroid.ixteto;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ElmTransportConnectionTest {

    /** Replies under the code's own setup (AT S0, AT H1) decode to the ECU's bytes, as do plain ones. */
    @Test
    public void decodesReplyLinesWithHeadersOnAndSpacesOff() {
        byte[] rpm = {0x41, 0x0C, 0x1A, (byte) 0xF8};
        assertArrayEquals(rpm, decode("7E804410C1AF8000000\r\r>", "010C"));
        assertArrayEquals(rpm, decode("7E8 04 41 0C 1A F8 00 00 00\r\r>", "010C"));
        assertArrayEquals(rpm, decode("41 0C 1A F8\r\r>", "010C"));
        assertArrayEquals(new byte[]{0x43, 0x03, 0x01, 0x33, 0x04, 0x20, (byte) 0xC1, 0x00},
                decode("SEARCHING...\r7E81008430301330420\r7E821C1000000000000\r\r>", "03"));
    }

    private static byte[] decode(String reply, String command) {
        return ElmTransportConnection.decodeElmPayload(reply.getBytes(StandardCharsets.US_ASCII), command);
    }
}
