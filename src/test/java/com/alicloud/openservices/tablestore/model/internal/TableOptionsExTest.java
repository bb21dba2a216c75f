/*
 * Checks that TableOptionsEx's jsonize output for a fully set instance matches an exact string,
 * key order and spacing included. It also checks that setBlockSize rejects 0 with an
 * IllegalArgumentException carrying a fixed message.
 */
package com.alicloud.openservices.tablestore.model.internal;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The README's example. */
public class TableOptionsExTest {

    @Test
    public void jsonHoldsEveryFieldThatWasSet() {
        String json = new TableOptionsEx(86400, 3, BloomFilterType.ROW, 8).jsonize();
        assertEquals("{\"TimeToLive\": 86400, \"MaxVersions\": 3, \"BloomFilterType\": \"ROW\", \"BlockSize\": 8}", json);
    }

    @Test
    public void blockSizeBelowOneIsRejected() {
        try {
            new TableOptionsEx(86400, 3, BloomFilterType.ROW, 8).setBlockSize(0);
            // Reached only if setBlockSize returned normally. Otherwise the catch checks the
            // message word for word, so any rewording of it breaks this test.
            fail("a block size of 0 was taken");
        } catch (IllegalArgumentException expected) {
            assertEquals("BlockSize must be greater than 0.", expected.getMessage());
        }
    }
}
