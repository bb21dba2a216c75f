/*
 * Converts between primitive values and byte arrays: int, long and short in big-endian order, with
 * the methods ending in 2 using little-endian order for int and short, plus helpers for unsigned
 * bytes, booleans and single bits. Each decoder reads at a given offset and returns 0 instead of
 * throwing when fewer bytes remain than the type needs.
 */
package utils;

public final class ByteConverter {

    public static byte[] intToBytes(int i){
        byte[] result = new byte[4];
        result[0] = (byte) ((i >> 24) & 0xFF);
        result[1] = (byte) ((i >> 16) & 0xFF);
        result[2] = (byte) ((i >> 8) & 0xFF);
        result[3] = (byte) (i & 0xFF);
        return result;
    }

    public static int bytesToInt(byte[] data,int offset){
        int r = 0;
        // Too few bytes from offset gives 0 rather than an exception, so a stored zero and a short
        // array look the same to the caller.
        if(data.length>=offset+4) {
            // Masking with 0xFF stops sign extension, so byte 0xFF contributes 255 rather than -1
            // before shifting.
            r = ((data[offset] & 0xFF) << 24)
                    | ((data[offset + 1] & 0xFF) << 16)
                    | ((data[offset + 2] & 0xFF) << 8)
                    | (data[offset + 3] & 0xFF);
        }
        return r;
    }

    public static byte[] longToBytes(long i){
        byte[] result = new byte[8];
        result[0] = (byte) ((i >> 56) & 0xFF);
        result[1] = (byte) ((i >> 48) & 0xFF);
        result[2] = (byte) ((i >> 40) & 0xFF);
        result[3] = (byte) ((i >> 32) & 0xFF);
        result[4] = (byte) ((i >> 24) & 0xFF);
        result[5] = (byte) ((i >> 16) & 0xFF);
        result[6] = (byte) ((i >> 8) & 0xFF);
        result[7] = (byte) (i & 0xFF);
        return result;
    }

    public static long bytesToLong(byte[] data,int offset){
        long r = 0;
        if(data.length>=offset+8){
            // The top four bytes are cast to long before shifting because an int shift of 32 or
            // more is taken modulo 32, and byte 4 shifted by 24 as an int could turn negative and
            // sign-extend into the upper half.
            r = (((long)data[offset] & 0xFF) << 56)
                    | (((long)data[offset + 1] & 0xFF) << 48)
                    | (((long)data[offset + 2] & 0xFF) << 40)
                    | (((long)data[offset + 3] & 0xFF) << 32)
                    | (((long)data[offset + 4] & 0xFF) << 24)
                    | ((data[offset + 5] & 0xFF) << 16)
                    | ((data[offset + 6] & 0xFF) << 8)
                    | (data[offset + 7] & 0xFF);
        }
        return r;
    }

    public static byte[] shortToBytes(short i){
        byte[] result = new byte[2];
        result[0] = (byte) ((i >> 8) & 0xFF);
        result[1] = (byte) (i & 0xFF);
        return result;
    }

    public static short bytesToShort(byte[] data,int offset){
        short r = 0;
        if(data.length>=offset+2) {
            // The cast keeps the low 16 bits, so {0xFF, 0xFE} reads as -2.
            r =  (short)(((data[offset] & 0xFF) << 8)
                    | (data[offset + 1] & 0xFF));
        }
        return r;
    }

    public static short bytesToShort2(byte[] data,int offset){
        short r = 0;
        if(data.length>=offset+2) {
            // Little-endian counterpart: the second byte is the high one, so {0xFE, 0xFF} also
            // reads as -2.
            r = (short) (((data[offset + 1] & 0xFF) << 8)
                    | (data[offset] & 0xFF));
        }
        return r;
    }

    public static byte[] intToBytes2(int i){

        byte[] result = new byte[4];
        // Least significant byte first, the reverse of intToBytes: 0x12345678 gives {0x78, 0x56,
        // 0x34, 0x12}, which bytesToInt2 turns back into 0x12345678.
        result[3] = (byte) ((i >> 24) & 0xFF);
        result[2] = (byte) ((i >> 16) & 0xFF);
        result[1] = (byte) ((i >> 8) & 0xFF);
        result[0] = (byte) (i & 0xFF);
        return result;
    }

    public static int bytesToInt2(byte[] data,int offset){
        int r = 0;
        if(data.length>=offset+4) {
            r = (data[offset] & 0xFF) |
                    (((data[offset + 1] << 8) & 0xFF00)) |
                    (((data[offset + 2] << 16) & 0xFF0000)) |
                    (((data[offset + 3] << 24) & 0xFF000000)
                    );
        }
        return r;
    }


    public static short bytesToUByte(byte data) {
        // Widening to short lets values 128 to 255 survive, e.g. (byte)-1 becomes 255.
        return (short)(( data & 0xFF));
    }

    public static byte booleanToByte(boolean b){
        byte r = 0;
        if(b)
            r = 1;
        return r;
    }

    public static boolean ByteToBoolean(byte b){
        // Only exactly 1 is true, so any other nonzero byte such as 2 reads as false.
        return b == 1;
    }

    public static byte byteToBit(byte b,int index){
        // Index 0 is the least significant bit.
        return (byte)((b >> index) & 0x1);
    }

    public static String byteToBitString(byte b){
        // The leading empty string makes each + a string concatenation instead of integer
        // addition; bits print most significant first, so (byte)5 gives "00000101".
        return "" + ((b >> 7) & 0x1) + ((b >> 6) & 0x1)
                + ((b >> 5) & 0x1) + ((b >> 4) & 0x1)
                + ((b >> 3) & 0x1) + ((b >> 2) & 0x1)
                + ((b >> 1) & 0x1) + (b & 0x1);
    }

}
