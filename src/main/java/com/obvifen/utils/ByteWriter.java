/*
 * Appends bytes in call order to an in-memory ByteArrayOutputStream that grows as needed, writing
 * multi-byte values high byte first; toByteArray returns everything appended so far.
 */
package com.obvifen.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 自动扩容字节数组操作类
 */
public class ByteWriter {

    /**
     * 字节输出流
     */
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * 写入3个字节的Int
     * @param value 整形数据
     */
    public void writeInt24(int value){
        try {
            byte[] arr = new byte[3];
            // Only the low 24 bits are kept: 0x12345678 is written as 34 56 78.
            arr[0] = (byte) ((value >> 16) & 0xFF);
            arr[1] = (byte) ((value >> 8) & 0xFF);
            arr[2] = (byte) (value & 0xFF);
            buffer.write(arr);
        }catch (IOException e){
            // ByteArrayOutputStream writes only to memory, so this catch just meets the checked
            // signature of write(byte[]).
            e.printStackTrace();
        }
    }

    public void writeLong(long value){
        try {
            byte[] buf = ByteUtils.longToBytes(value);
            buffer.write(buf);
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * 写入单个字节
     * @param byt 字节
     */
    public void writeByte(byte byt) {
        // write(int) stores only the low eight bits and declares no IOException, so no try is
        // needed.
        buffer.write(byt);
    }

    /**
     * 写入字节数组
     * @param bytes 字节数组对象
     */
    public void writeBytes(byte[] bytes) {
        try {
            buffer.write(bytes);
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * 字节转化
     * @return 返回转换后的字节数组
     */
    public byte[] toByteArray() {
        return buffer.toByteArray();
    }
}
