package com.obvifen.sdk.hex;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class HexParserTest {

    @Test
    public void decodesASmallFirmwareImageWithItsHeader() {
        String hex = ":0404000001020304F2\r\n:02041000AABB91\r\n:00000001FF\r\n";
        HexParser parser = new HexParser();
        byte[] image = parser.decode(hex.getBytes());

        assertEquals(128000, image.length);
        byte[] start = new byte[13];
        System.arraycopy(image, 0, start, 0, 13);
        assertArrayEquals(new byte[]{1, 2, 3, 4, (byte) 0xAA, (byte) 0xBB, -1, -1, -1, -1, -1, -1, -1}, start);
        assertEquals(0x400 / 4, parser.header.address);
        // six data bytes padded to 12 by the end record: three 4-byte words
        assertEquals(3, parser.header.length);
        // CRC-16 (poly 0x1021) over the image past its first word
        assertEquals(0x3911, parser.header.crc & 0xffff);
    }
}
