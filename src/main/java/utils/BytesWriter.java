/*
 * Collects values in call order in an in-memory stream. Bytes and arrays go in unchanged; shorts,
 * ints and longs go in as the arrays ByteConverter makes for them. toBytes returns a copy of
 * everything written so far and leaves the buffer intact, so writing can go on afterwards.
 */
package utils;

import java.io.ByteArrayOutputStream;

/**
 * Writing twin of BytesReader: appends values big-endian, in the layout ByteConverter reads.
 */
public class BytesWriter {
    protected ByteArrayOutputStream mBytes = new ByteArrayOutputStream();

    public void writeByte(byte b){
        mBytes.write(b);
    }

    public void writeBytes(byte[] bytes){
        mBytes.write(bytes, 0, bytes.length);
    }

    public void writeShort(short s){
        writeBytes(ByteConverter.shortToBytes(s));
    }

    public void writeInt(int i){
        writeBytes(ByteConverter.intToBytes(i));
    }

    public void writeLong(long l){
        writeBytes(ByteConverter.longToBytes(l));
    }

    public byte[] toBytes(){
        return mBytes.toByteArray();
    }
}
