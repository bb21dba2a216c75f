/*
 * Packs a long into eight bytes, high byte first, and widens a signed byte to its unsigned value;
 * ByteWriter.writeLong uses the eight-byte form.
 */
package com.obvifen.utils;

/**
 * 关于字节流的操作工具类
 */
public class ByteUtils {

    /**
     * 将Long转化为8个字节的数组，长度不足用0填充
     * @param x 长整型数据
     * @return 高位在前的8字节数组
     */
    public static byte[] longToBytes(long x) {

        byte[] buffer = new byte[8];

        // Each shift moves one byte to the bottom and the mask keeps it, so x = 0x0102 gives 00 00
        // 00 00 00 00 01 02.
        buffer[0] = (byte) ((x >> 56) & 0xFF);
        buffer[1] = (byte) ((x >> 48) & 0xFF);
        buffer[2] = (byte) ((x >> 40) & 0xFF);
        buffer[3] = (byte) ((x >> 32) & 0xFF);
        buffer[4] = (byte) ((x >> 24) & 0xFF);
        buffer[5] = (byte) ((x >> 16) & 0xFF);
        buffer[6] = (byte) ((x >> 8) & 0xFF);
        buffer[7] = (byte) (x & 0xFF);

        return buffer;

    }

    /**
     * 将一个带符号的字节转换为一个无符号的short。
     *
     * @param b 字节
     * @return 无符号的short
     */
    public static short byteToUnsignedShort(byte b)
    {
        // The mask drops sign extension, so byte -1 becomes 255.
        return (short)(b & 0xFF);
    }
}
