/*
 * Checks that EcgBytesReader turns two bytes into one OutPointsInfo: a signed 12-bit sample plus a
 * quality flag and a pace flag. readAvailable tells whether another whole point remains.
 */
package com.mivatia.ecg;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EcgBytesReaderTest {

    @Test
    public void decodesTwelveBitSamplesWithQualityAndPaceFlags() {
        // 0x0123 = 291; 0x8F 0xFF: quality flag, sign bit set, -1; 0x47 0xFF: pace flag, 2047
        byte[] bytes = {0x01, 0x23, (byte) 0x8F, (byte) 0xFF, 0x47, (byte) 0xFF};
        // Only index 0 of ecgPoint and pnSQA is read for each point.
        EcgBytesReader reader = new EcgBytesReader(bytes, 1);

        OutPointsInfo first = reader.readEcgPoint();
        assertEquals(291, first.ecgPoint[0]);
        assertEquals(0, first.pnSQA[0]);
        assertFalse(first.nIsPACE);

        OutPointsInfo second = reader.readEcgPoint();
        // 0x8F is 1000 1111: the top bit gives the quality flag, and its low nibble with 0xFF
        // makes 0xFFF, which is -1 as a 12-bit two's complement value.
        assertEquals(-1, second.ecgPoint[0]);
        assertEquals(1, second.pnSQA[0]);

        // Two of the six bytes remain, exactly one more point; after it none remain, so the last
        // check is false.
        assertTrue(reader.readAvailable(OutPointsInfo.class));
        OutPointsInfo third = reader.readEcgPoint();
        // 0x47 is 0100 0111: bit 6 gives the pace flag, and 0x7FF is 2047, the largest positive
        // 12-bit sample.
        assertEquals(2047, third.ecgPoint[0]);
        assertTrue(third.nIsPACE);
        assertFalse(reader.readAvailable(OutPointsInfo.class));
    }
}
