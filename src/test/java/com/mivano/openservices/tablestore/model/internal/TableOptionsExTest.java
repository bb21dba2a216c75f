package com.mivano.openservices.tablestore.model.internal;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TableOptionsExTest {

    @Test
    public void jsonHoldsEveryFieldThatWasSet() {
        String json = new TableOptionsEx(86400, 3, BloomFilterType.ROW, 8).jsonize();
        assertEquals("{\"TimeToLive\": 86400, \"MaxVersions\": 3, \"BloomFilterType\": \"ROW\", \"BlockSize\": 8}", json);
    }

    @Test
    public void unsetFieldsAreLeftOutOfTheJson() {
        TableOptionsEx options = new TableOptionsEx();
        options.setBlockSize(16);
        assertEquals("{\"BlockSize\": 16}", options.jsonize());
        assertFalse(options.hasSetBloomFilterType());
    }

    @Test
    public void blockSizeBelowOneIsRejectedAndTheOldValueKept() {
        TableOptionsEx options = new TableOptionsEx();
        options.setBlockSize(4);
        try {
            options.setBlockSize(0);
            fail("a block size of 0 was taken");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("BlockSize"));
        }
        assertEquals(4, options.getBlockSize());
    }
}
