package com.rentanix.classhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CmdTest {
    @Test
    public void headerCarriesLengthIdAndChecksum() {
        byte[] hdr = Cmd.getCmdHdr(Cmd.LOGIN, 10);
        // 00 00 00 0A 01: sum 11, checksum 11
        assertEquals(11, hdr[5]);
        assertTrue(Cmd.checksum(hdr, true));
        assertEquals(Cmd.LOGIN, Cmd.getCmdID(hdr));
        assertEquals(10, Cmd.getCmdDataSize(hdr));
    }

    @Test
    public void checksumCountsBytesUnsignedModuloHundred() {
        byte[] hdr = Cmd.getCmdHdr(Cmd.MULTIMIRRORSTOP, 0x0100FF);
        // 0x00 + 0x01 + 0x00 + 0xFF + 0x7F = 383 -> 83
        assertEquals(83, hdr[5]);
        hdr[3] = 0;
        assertFalse(Cmd.checksum(hdr, true));
    }

    @Test
    public void utf8TextRoundTrips() {
        byte[] bytes = Cmd.getBytesUTF8("안녕 hello");
        assertEquals("안녕 hello", Cmd.getStringUTF8(bytes, 0, bytes.length));
    }
}
