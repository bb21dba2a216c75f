/*
 * Runs data through native block transforms loaded from native-lib: only the first 16 bytes of the
 * input go through the transform, and any further bytes are copied into the output unchanged.
 * Inputs of 16 bytes or fewer are zero-padded to one 16-byte block, so their output is 16 bytes
 * long. The instance methods encode and decode call s1 and ds1, while the static Encode and Decode
 * call s and ds; null or empty input gives an empty array in each.
 */
package utils;

import java.util.UUID;

public class DataCoder {
    static {
        // A load failure is caught and logged with the library search path so the class still
        // initialises; the native methods then throw UnsatisfiedLinkError when called.
        try {
            System.loadLibrary("native-lib");
        } catch (Throwable e) {
            System.out.println(System.getProperty("java.library.path"));
            e.printStackTrace();
        }
    }

    /**
     * The token UUID as 16 bytes, high half then low half.
     */
    private byte[] token;

    public DataCoder(UUID token) {
        // The most significant 64 bits are written before the least significant ones.
        BytesWriter writer = new BytesWriter();
        writer.writeLong(token.getMostSignificantBits());
        writer.writeLong(token.getLeastSignificantBits());
        this.token = writer.toBytes();
    }

    public byte[] encode(byte[] srcData) {
        if (srcData != null && srcData.length != 0) {
            byte[] block;
            byte[] result;
            // Example: a 40-byte input gives a 40-byte result whose bytes 0 to 15 come from the
            // transform and bytes 16 to 39 from the input; a 5-byte input is padded with 11 zero
            // bytes and gives 16 bytes.
            if (srcData.length > 16) {
                block = new byte[16];
                System.arraycopy(srcData, 0, block, 0, 16);
                result = new byte[srcData.length];
            } else {
                block = new byte[srcData.length];
                System.arraycopy(srcData, 0, block, 0, srcData.length);
                byte[] paddedBlock = new byte[16];
                System.arraycopy(block, 0, paddedBlock, 0, block.length);
                block = paddedBlock;
                result = new byte[16];
            }

            byte[] dest = this.s1(block);
            // The input is copied first so bytes past the block keep their values, then the
            // transformed block overwrites the start.
            System.arraycopy(srcData, 0, result, 0, srcData.length);
            System.arraycopy(dest, 0, result, 0, dest.length);
            return result;
        } else {
            return new byte[0];
        }
    }

    public byte[] decode(byte[] srcData) {
        if (srcData != null && srcData.length != 0) {
            byte[] block;
            byte[] result;
            if (srcData.length > 16) {
                block = new byte[16];
                System.arraycopy(srcData, 0, block, 0, 16);
                result = new byte[srcData.length];
            } else {
                block = new byte[srcData.length];
                System.arraycopy(srcData, 0, block, 0, srcData.length);
                byte[] paddedBlock = new byte[16];
                System.arraycopy(block, 0, paddedBlock, 0, block.length);
                block = paddedBlock;
                result = new byte[16];
            }

            // Same steps as encode with ds1 in place of s1, so the same length rules apply to the
            // result.
            byte[] dest = this.ds1(block);
            System.arraycopy(srcData, 0, result, 0, srcData.length);
            System.arraycopy(dest, 0, result, 0, dest.length);
            return result;
        } else {
            return new byte[0];
        }
    }

    public static byte[] Encode(byte[] srcData) {
        if (srcData != null && srcData.length != 0) {
            byte[] block;
            byte[] result;
            if (srcData.length > 16) {
                block = new byte[16];
                System.arraycopy(srcData, 0, block, 0, 16);
                result = new byte[srcData.length];
            } else {
                block = new byte[srcData.length];
                System.arraycopy(srcData, 0, block, 0, srcData.length);
                byte[] paddedBlock = new byte[16];
                System.arraycopy(block, 0, paddedBlock, 0, block.length);
                block = paddedBlock;
                result = new byte[16];
            }

            // Unlike encode, this static variant calls s and needs no DataCoder instance.
            byte[] dest = s(block);
            System.arraycopy(srcData, 0, result, 0, srcData.length);
            System.arraycopy(dest, 0, result, 0, dest.length);
            return result;
        } else {
            return new byte[0];
        }
    }

    public static byte[] Decode(byte[] srcData) {
        if (srcData != null && srcData.length != 0) {
            byte[] block;
            byte[] result;
            if (srcData.length > 16) {
                block = new byte[16];
                System.arraycopy(srcData, 0, block, 0, 16);
                result = new byte[srcData.length];
            } else {
                block = new byte[srcData.length];
                System.arraycopy(srcData, 0, block, 0, srcData.length);
                byte[] paddedBlock = new byte[16];
                System.arraycopy(block, 0, paddedBlock, 0, block.length);
                block = paddedBlock;
                result = new byte[16];
            }

            // Static counterpart of decode, using ds.
            byte[] dest = ds(block);
            System.arraycopy(srcData, 0, result, 0, srcData.length);
            System.arraycopy(dest, 0, result, 0, dest.length);
            return result;
        } else {
            return new byte[0];
        }
    }


    // Native transforms on a 16-byte block; names are bound by the native library.
    private native byte[] s1(byte[] block);

    private native byte[] ds1(byte[] block);

    private static native byte[] s(byte[] block);

    private static native byte[] ds(byte[] block);


}
