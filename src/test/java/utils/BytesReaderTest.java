/*
 * Unit tests of BytesReader, which reads big-endian values in turn from one position, and of
 * ByteConverter's number-to-bytes round trips, including its result when too few bytes are given.
 */
package utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BytesReaderTest {

    @Test
    public void readsBigEndianValuesInTurn() {
        // The layout is: 4-byte int 0x0102, then short 0xFFFE, then 3-byte 0x010203. Next comes
        // the count 2 as 4 bytes, followed by 'o' and 'k', and last a single byte 9.
        byte[] bytes = new byte[]{0, 0, 1, 2, (byte) 0xFF, (byte) 0xFE, 1, 2, 3, 0, 0, 0, 2, 'o', 'k', 9};
        BytesReader reader = new BytesReader(bytes);
        assertEquals(0x0102, reader.readInt());
        // 0xFFFE is read as signed, so it gives −2.
        assertEquals(-2, reader.readShort());
        assertEquals(0x010203, reader.readInt3());
        assertEquals("ok", reader.readString());
        // Only one byte remains, so a 4-byte int is not available. The check does not consume that
        // byte, as the readByte below still gets 9.
        assertFalse(reader.readAvailable(Integer.class));
        // the one byte left is there to read
        assertTrue(reader.readAvailable(Byte.class));
        assertEquals(9, reader.readByte());
    }

    @Test
    public void convertsNumbersToBytesAndBack() {
        assertEquals(-123456789L, ByteConverter.bytesToLong(ByteConverter.longToBytes(-123456789L), 0));
        // The 0xFF byte in the middle checks that sign extension does not spill into the bytes
        // around it.
        assertEquals(0x7F00FF01, ByteConverter.bytesToInt(ByteConverter.intToBytes(0x7F00FF01), 0));
        // too few bytes left gives 0 rather than reading past the end
        assertEquals(0, ByteConverter.bytesToInt(new byte[]{1, 2, 3}, 0));
    }
}
