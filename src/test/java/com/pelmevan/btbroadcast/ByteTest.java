/*
 * Tests Byte's hex conversions in both directions, covering letter case, characters that are not
 * hex, and clamping of the length.
 */
package com.pelmevan.btbroadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteTest {
    @Test
    public void hexStringToBytesReadsEitherCaseAndCountsOtherCharactersAsZero() {
        // Six characters fill three bytes, with 'G' read as zero to give 0x30, so the fourth
        // expected byte stays zero.
        assertArrayEquals(new byte[]{0x3f, (byte) 0xa1, 0x30, 0},
                new Byte(4).hexStringToBytes("3fA13G".getBytes()));
    }

    @Test
    public void bytesToHexStringWritesUppercaseAndClampsLength() {
        byte[] src = {0x0a, -13};
        // -13 is 0xF3; a length of 1 keeps one byte, and 9 is cut to the two bytes there are.
        assertEquals("0AF3", new Byte(0).bytesToHexString(src));
        assertEquals("0A", new Byte(0).bytesToHexString(src, 1));
        assertEquals("0AF3", new Byte(0).bytesToHexString(src, 9));
    }
}
