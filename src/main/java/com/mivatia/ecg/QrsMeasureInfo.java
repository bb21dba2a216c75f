/*
 * Holds one lead's quality byte and two 16-bit amplitudes; Jackson serialises only its public
 * fields, because getter detection is switched off.
 */
package com.mivatia.ecg;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * 每个导联的QRS测量信息，在QrsInfo的字节布局中占5个字节
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class QrsMeasureInfo {
    public byte nSQA;// 信号质量标记
    public short qrsAmp;// QRS幅度
    public short stAmp;// ST幅度
}
