package com.mivatia.ecg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EcgBytesReaderTest {

    @Test
    public void decodesPatchBytesIntoSamplesWithQualityAndPaceFlags() {
        // 2047, then -1 flagged poor quality and paced, then -2048; a lone trailing byte is no sample
        byte[] bytes = {0x07, (byte) 0xFF, (byte) 0xCF, (byte) 0xFF, 0x08, 0x00, 0x01};
        EcgBytesReader reader = new EcgBytesReader(bytes, 1);
        short[] samples = new short[3];
        int n = 0;
        boolean[] pace = new boolean[3];
        byte[] sqa = new byte[3];
        while (reader.readAvailable(OutPointsInfo.class)) {
            OutPointsInfo p = reader.readEcgPoint();
            samples[n] = p.ecgPoint[0];
            pace[n] = p.nIsPACE;
            sqa[n++] = p.pnSQA[0];
        }
        assertEquals(3, n);
        assertArrayEquals(new short[]{2047, -1, -2048}, samples);
        assertArrayEquals(new byte[]{0, 1, 0}, sqa);
        assertFalse(pace[0]);
        assertTrue(pace[1]);
    }
}
