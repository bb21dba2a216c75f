package com.obvifen.utils;

/**
 * 字节数组读取帮助类
 */
public class ByteArrayReader {

    /**
     * 字节数组对象
     */
    protected byte[] data;

    /**
     * 当前字节数组偏移量
     */
    protected int position = 0;

    /**
     * 构造函数
     * @param data 数据
     */
    public ByteArrayReader(byte[] data) {
        this.data = data;
    }

    /**
     * 读取字节数组
     * @param offset 偏移量
     * @param length 长度
     * @return 返回处理后的数组
     */
    public byte[] readBytes(int offset, int length){
        byte[] value = new byte[length];
        // offset is an absolute index and position is not consulted; arraycopy throws if offset +
        // length exceeds data.length.
        System.arraycopy(data, offset, value, 0, length);
        // position only moves forward by length.
        position += length;
        return value;
    }

    /**
     * 返回当前对象字节数据长度
     * @return 长度
     */
    public int length()
    {
        return data.length;
    }
}
