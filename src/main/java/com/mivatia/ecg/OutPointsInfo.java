/*
 * Holds one decoded sample set, with one value and one quality flag per channel plus a single pace
 * flag, and packs the flags into one byte.
 */
package com.mivatia.ecg;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class OutPointsInfo {
    // 起搏标记
    public boolean nIsPACE;
    // 每个通道的信号质量标记
    public byte[] pnSQA;
    // 每个通道一个点位
    public short[] ecgPoint;

    public byte getSQAByte() {
        // Channel i maps to bit i, so flags {1,0,1} give 0b101, which is 5. pnSQA must be
        // non-null, and bits for channel 8 and above are lost when the int narrows back to byte.
        byte sqaByte = 0;
        // 每个通道的质量标记占一位
        for (int i = 0; i < pnSQA.length; i++) {
            if (pnSQA[i] == 0) {
                sqaByte &= ~(1 << i);
            } else {
                sqaByte |= (1 << i);
            }
        }
        return sqaByte;
    }
}
