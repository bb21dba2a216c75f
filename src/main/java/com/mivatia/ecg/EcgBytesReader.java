/*
 * Decodes packed ECG samples on top of the BytesReader cursor. Each readEcgPoint call consumes two
 * bytes per channel and returns one OutPointsInfo with a value and a quality flag per channel.
 * readAvailable tells callers whether enough bytes remain for such a read.
 */
package com.mivatia.ecg;

import utils.BytesReader;

public class EcgBytesReader extends BytesReader {
    // 通道数
    private int mChannels = 1;

    public EcgBytesReader(byte[] bytes, int channels) {
        super(bytes);
        mChannels = channels;
    }
    // 每个通道读取两个字节，解析为一个点位
    public OutPointsInfo readEcgPoint() {
        OutPointsInfo strOutPointsInfo = new OutPointsInfo();
        strOutPointsInfo.ecgPoint = new short[mChannels];
        // 每个通道一个质量标记
        strOutPointsInfo.pnSQA = new byte[mChannels];
        for (int chan = 0; chan < mChannels; chan++) {
            // 高字节包含质量标记、起搏标记和采样值的高四位
            byte highPos = readByte();
            // 低字节为采样值的低八位
            byte lowPos = readByte();
            // 最高位为信号质量标记
            if (0x80 == (highPos & 0x80)) {
                strOutPointsInfo.pnSQA[chan] = 1;
            } else {
                strOutPointsInfo.pnSQA[chan] = 0;
            }
            // The pace flag is overwritten for each channel, so the returned value is bit 6 of the
            // last channel.
            strOutPointsInfo.nIsPACE = (highPos & 0x40) > 0;
            // 12位采样值，0x08为符号位
            int outPoint = ((highPos & 0xF) << 8) + (lowPos & 0xFF);
            if ((highPos & 0x08) == 0x08) {
                // Example: high 0x0F with low 0xFF gives 4095, which becomes 4095 - 4096 = -1,
                // while high 0x07 with low 0xFF stays 2047.
                outPoint = outPoint - 4096;
            }
            strOutPointsInfo.ecgPoint[chan] = (short) outPoint;
        }
        return strOutPointsInfo;
    }

    /**
     * 判断目前还余下的字节，满足不满足读取一个对象的信息
     *
     * @param clazz
     * @return 是否满足读取对象
     */
    @Override
    public boolean readAvailable(Class clazz) {
        // Example: 10 bytes, 2 channels and index 6 give 6 <= 6, true, since exactly 4 bytes
        // remain.
        if (clazz.equals(OutPointsInfo.class)) {
            // 每个通道需要2个字节
            return index <= mBytes.length - mChannels * 2;
        }
        return super.readAvailable(clazz);
    }
}
