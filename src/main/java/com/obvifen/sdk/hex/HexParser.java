/*
 * Converts Intel HEX-style text into a flat binary image and a header that describes it. decode
 * parses the text character by character and copies the bytes of each data record one after
 * another into a 128000-byte array prefilled with 0xff. At the end record it pads the length to a
 * multiple of 12. It then fills header with the start address, the length in 4-byte words and a
 * CRC built by crcUpdate over the image.
 */
package com.obvifen.sdk.hex;

import java.nio.ByteBuffer;

/**
 * Class: HexParser
 * Description: 将Hex编码数据转换为二进制
 */
public class HexParser {
    public Header header = new Header();

    public byte[] decode(byte[] in) {
        // Bytes beyond the decoded data stay 0xff; input larger than 128000 bytes throws an index
        // exception.
        byte[] out = new byte[128000];
        // Holds one decoded record: count, two address bytes, type, data, checksum. A record
        // longer than 100 bytes overflows it.
        ByteBuffer buffer = ByteBuffer.allocate(100);
        int i = 0;
        int j = 0;
        int state = 0;
        for (int k = 0; k < out.length; k++) {
            out[k] = (byte) 0xff;
        }
        boolean startFlag = false;
        for (byte c: in) {
            // ':' and CR are skipped, and LF ends a record.
            if (c == ':' || c == 13) {
                continue;
            }
            if (c == 10) {
                if (buffer.get(3) == 0) {
                    if (startFlag == false) {
                        startFlag = true;
                        // Only the first data record sets the address; later records' addresses
                        // are ignored. Example: address 0x0800 gives 2048 / 4 = 512.
                        header.address = (((buffer.get(1) & 0xff) << 8) + (buffer.get(2) & 0xff)) / 4;
                    }
                    // The count is read as a signed byte, so the loop runs only for counts from 0
                    // to 127.
                    for (int k = 0; k < buffer.get(0); k++) {
                        out[i++] = buffer.get(k + 4);
                    }
                }
                else if (buffer.get(3) == 1) {
                    // Example: i = 25 becomes 36 / 12 * 12 = 36, while 24 stays 24.
                    i = (i + 11) / 12 * 12;
                }
                buffer.clear();
                continue;
            }
            // The first character gives the high nibble and the second completes the byte; "1F"
            // yields 31. Any non-digit is treated as an uppercase A to F.
            if (state == 0) {
                state = 1;
                if (c >= '0' && c <= '9')
                    j = c - '0';
                else
                    j = c - 'A' + 10;
            }
            else {
                if (c >= '0' && c <= '9')
                    j = (j << 4) + (c - '0');
                else
                    j = (j << 4) + (c - 'A' + 10);
                buffer.put((byte) j);
                state = 0;
            }
        }
        // Length is counted in 4-byte words: 36 bytes give 9.
        header.length = i / 4;
        header.crc = 0;
        // The CRC skips the first four image bytes.
        for (j = 4; j < i; j++) {
            header.crc = crcUpdate((short)header.crc, out[j]);
        }
        // Two zero bytes push the last 16 data bits through the register.
        header.crc = crcUpdate((short)header.crc, (byte)0);
        header.crc = crcUpdate((short)header.crc, (byte)0);
        header.crcSeed = 0xffff;
        header.magic = 0x45454545;
        header.flags = 0;
        header.mask = 0xff;
        header.type = 1;
        return out;
    }

    /**
     * Shifts one data bit at a time, MSB first, into bit 0 and XORs with 0x1021 when a 1 leaves
     * the top. Example: crcUpdate(0, 0x80) returns 0x0080.
     */
    static short crcUpdate(short crc, byte data) {
        short i;

        for (i=0; i<8; i++) {
            int bit = (crc & 0x8000) == 0x8000 ? 1 : 0;
            crc <<= 1;
            if ((data & 0x80) == 0x80) {
                crc += 1;
            }
            if (bit == 1) {
                crc ^= 0x1021;
            }
            data = (byte)(0xff & (data<<1));
        }
        return crc;
    }

    public class Header {
        public int imageId;
        public int hwVersion;
        public int address;
        public int length;

        public int crc;
        public int crcSeed;
        public int magic;
        public int flags;
        public int mask;
        public int type;
    }
}
