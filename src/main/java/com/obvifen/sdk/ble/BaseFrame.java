package com.obvifen.sdk.ble;

import utils.BytesWriter;

/**
 * Base for outgoing frames. Subclasses supply the header and frame-type codes, and this class lays
 * out, sums and pads the bytes.
 */
public abstract class BaseFrame {
    // 负载
    private byte[] payload;
    // 包序号
    private byte sequence = 0x00;
    // 包序号计数器
    private static byte sequenceCounter = 0x01;
    protected BleDevice.BleCallback<BleDevice.BleResponse> handler;

    /**
     * 构造方法，只能被继承的子类调用
     * @param data ： 负载
     */
    public BaseFrame(byte[] data) {
        if (data == new byte[0]) {
            payload = null;
        } else {
            payload = data;
        }

        // isExtended() runs from this constructor before subclass field initializers, so an
        // override must not read subclass instance fields. Only extended frames take a value from
        // the static counter, which all frames share, and advance it; others keep sequence 0x00.
        if (this.isExtended()) {
            sequence = sequenceCounter++;
            if (sequenceCounter > 0x7D) {
                sequenceCounter = 0x01;
            }
        }
    }

    /**
     * 获取帧区分码
     *
     * @return
     */
    public abstract byte getFrameType();

    /**
     * 获取帧头代码
     *
     * @return
     */
    public abstract byte getHeaderCode();

    /**
     * 是否是扩展帧，是=true，否=false
     *
     * @return
     */
    public boolean isExtended() {
        return false;
    }

    /**
     * 是否是反馈帧，是=true，否=false
     *
     * @return
     */
    public boolean isResponse() {
        return false;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public byte getSequence() {
        return this.sequence;
    }

    /**
     * Layout: 0xFF, payload length, header code, sequence, frame type, payload, check byte, so 6
     * bytes plus the payload. The payload must be non-null.
     */
    public byte[] buildFrame() {
        BytesWriter writer = new BytesWriter();

        writer.writeByte((byte) 0xFF);
        // The length byte counts the payload only, not the header bytes or the check byte.
        writer.writeByte((byte) this.getPayload().length);
        // The check byte is the sum of every byte written before it, wrapping modulo 256. For
        // example, 0xFF plus a length of 0x02 already wraps to 0x01.
        byte check = (byte) 0;
        check += (byte) 0xFF;
        check += (byte) this.getPayload().length;

        // Bit 7 marks extended frames and bit 6 marks responses. getHeaderCode() must keep both
        // bits clear, or a plain frame reads as flagged.
        byte headerCode = this.getHeaderCode();
        if (this.isExtended()) {
            headerCode |= 0x80;
        }

        if (this.isResponse()) {
            headerCode |= 0x40;
        }

        writer.writeByte(headerCode);
        writer.writeByte(this.sequence);
        check += headerCode;
        check += this.sequence;

        writer.writeByte(this.getFrameType());
        check += this.getFrameType();

        writer.writeBytes(this.getPayload());
        for (byte data : this.getPayload()) {
            check += data;
        }

        writer.writeByte(check);

        byte[] frameBytes = writer.toBytes();

        // The output is always 20 bytes, with zeros after the check byte. A payload over 14 bytes
        // gives more than 20 bytes, and arraycopy throws IndexOutOfBoundsException.
        byte[] realFrameBytes = new byte[20];
        System.arraycopy(frameBytes, 0, realFrameBytes, 0, frameBytes.length);

        return realFrameBytes;
    }
}
