package utils;

import java.util.UUID;

public class DataCoder {
    static {
        try {
            System.loadLibrary("native-lib");
        } catch (Throwable e) {
            System.out.println(System.getProperty("java.library.path"));
            e.printStackTrace();
        }
    }

    private byte[] token;

    public DataCoder(UUID token) {
        BytesWriter writer = new BytesWriter();
        writer.writeLong(token.getMostSignificantBits());
        writer.writeLong(token.getLeastSignificantBits());
        this.token = writer.toBytes();
    }

    public byte[] encode(byte[] srcData) {
        if (srcData != null && srcData.length != 0) {
            byte[] srcDest;
            byte[] srcDest1;
            if (srcData.length > 16) {
                srcDest = new byte[16];
                System.arraycopy(srcData, 0, srcDest, 0, 16);
                srcDest1 = new byte[srcData.length];
            } else {
                srcDest = new byte[srcData.length];
                System.arraycopy(srcData, 0, srcDest, 0, srcData.length);
                byte[] srcDest3 = new byte[16];
                System.arraycopy(srcDest, 0, srcDest3, 0, srcDest.length);
                srcDest = srcDest3;
                srcDest1 = new byte[16];
            }

            byte[] dest = this.s1(srcDest);
            System.arraycopy(srcData, 0, srcDest1, 0, srcData.length);
            System.arraycopy(dest, 0, srcDest1, 0, dest.length);
            return srcDest1;
        } else {
            return new byte[0];
        }
    }

    public byte[] decode(byte[] srcData) {
        if (srcData != null && srcData.length != 0) {
            byte[] srcDest;
            byte[] srcDest1;
            if (srcData.length > 16) {
                srcDest = new byte[16];
                System.arraycopy(srcData, 0, srcDest, 0, 16);
                srcDest1 = new byte[srcData.length];
            } else {
                srcDest = new byte[srcData.length];
                System.arraycopy(srcData, 0, srcDest, 0, srcData.length);
                byte[] srcDest3 = new byte[16];
                System.arraycopy(srcDest, 0, srcDest3, 0, srcDest.length);
                srcDest = srcDest3;
                srcDest1 = new byte[16];
            }

            byte[] dest = this.ds1(srcDest);
            System.arraycopy(srcData, 0, srcDest1, 0, srcData.length);
            System.arraycopy(dest, 0, srcDest1, 0, dest.length);
            return srcDest1;
        } else {
            return new byte[0];
        }
    }

    public static byte[] Encode(byte[] srcData) {
        if (srcData != null && srcData.length != 0) {
            byte[] srcDest;
            byte[] srcDest1;
            if (srcData.length > 16) {
                srcDest = new byte[16];
                System.arraycopy(srcData, 0, srcDest, 0, 16);
                srcDest1 = new byte[srcData.length];
            } else {
                srcDest = new byte[srcData.length];
                System.arraycopy(srcData, 0, srcDest, 0, srcData.length);
                byte[] srcDest3 = new byte[16];
                System.arraycopy(srcDest, 0, srcDest3, 0, srcDest.length);
                srcDest = srcDest3;
                srcDest1 = new byte[16];
            }

            byte[] dest = s(srcDest);
            System.arraycopy(srcData, 0, srcDest1, 0, srcData.length);
            System.arraycopy(dest, 0, srcDest1, 0, dest.length);
            return srcDest1;
        } else {
            return new byte[0];
        }
    }

    public static byte[] Decode(byte[] srcData) {
        if (srcData != null && srcData.length != 0) {
            byte[] srcDest;
            byte[] srcDest1;
            if (srcData.length > 16) {
                srcDest = new byte[16];
                System.arraycopy(srcData, 0, srcDest, 0, 16);
                srcDest1 = new byte[srcData.length];
            } else {
                srcDest = new byte[srcData.length];
                System.arraycopy(srcData, 0, srcDest, 0, srcData.length);
                byte[] srcDest3 = new byte[16];
                System.arraycopy(srcDest, 0, srcDest3, 0, srcDest.length);
                srcDest = srcDest3;
                srcDest1 = new byte[16];
            }

            byte[] dest = ds(srcDest);
            System.arraycopy(srcData, 0, srcDest1, 0, srcData.length);
            System.arraycopy(dest, 0, srcDest1, 0, dest.length);
            return srcDest1;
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
