package utils;

public class StringUtil {

    /**
     * Turns hex text, two characters a byte, into bytes.
     */
    public static byte[] hex2Bytes(String hex){
        byte[] r = new byte[hex.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return r;
    }
}
