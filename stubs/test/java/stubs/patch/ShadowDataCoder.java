// Stands in for the native pair s/ds of utils.DataCoder (library native-lib): a Robolectric shadow.
package stubs.patch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import utils.DataCoder;

/**
 * Stands in for the native pair s/ds of utils.DataCoder (library "native-lib", not in the repository
 * and not served) under Robolectric; registered in robolectric.properties. The patch's own 16-byte
 * transform is unknown, so this is a reversible one of its own (a keyed chain over the block): the
 * app and the patch stand-in both go through DataCoder.Encode/Decode, so they agree on it.
 */
@Implements(DataCoder.class)
public class ShadowDataCoder {
    private static final byte[] KEY = {
            0x3A, 0x51, 0x6C, 0x07, 0x12, 0x7E, 0x29, 0x44, 0x0D, 0x63, 0x58, 0x1F, 0x76, 0x35, 0x4B, 0x20};

    /** No native library to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static byte[] s(byte[] block) {
        byte[] out = new byte[block.length];
        byte prev = 0;
        for (int i = 0; i < block.length; i++) {
            out[i] = (byte) (block[i] ^ KEY[i % KEY.length] ^ prev);
            prev = out[i];
        }
        return out;
    }

    @Implementation
    protected static byte[] ds(byte[] block) {
        byte[] out = new byte[block.length];
        byte prev = 0;
        for (int i = 0; i < block.length; i++) {
            out[i] = (byte) (block[i] ^ KEY[i % KEY.length] ^ prev);
            prev = block[i];
        }
        return out;
    }
}
