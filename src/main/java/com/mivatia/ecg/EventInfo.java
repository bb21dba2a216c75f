/*
 * Carries one detected rhythm event, the kind Ecg passes to DetectHandler through
 * onDetectEventBegin and onDetectEventEnd. The Jackson annotation serializes only the public
 * fields and ignores getters. toString builds a separate brace-wrapped text form with unquoted
 * keys.
 */
package com.mivatia.ecg;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class EventInfo {
    public static final String[] CHANNEL_TYPE = new String[]{
            "CH1", "CH2", "CH3",
            "I", "II", "III",
            "aVR", "aVL", "aVF",
            "V1", "V2", "V3", "V4", "V5", "V6",
            "PH1", "PH2", "PH3"
    };
    /**
     * 事件ID
     */
    public int arrEventID;
    /**
     * 编辑标记
     */
    public byte editFlag;
    /**
     * 事件类型
     */
    public byte eventType;
    /**
     * 事件起始点到R波的位移数
     */
    public int initOffset;
    /**
     * 事件结束点到R波的位移数
     */
    public int termOffset;
    /**
     * 异常次数统计
     */
    public int count;
    /**
     * 平均心率
     */
    public short avgHeartRate;
    /**
     * 事件值
     */
    public int value;
    /**
     * 事件的通道类型
     */
    public byte channelType;
    /**
     * st段的斜率类型
     */
    public byte stSlope;
    /**
     * 保留字段
     */
    public byte reservedByte;

    @Override
    public String toString() {
        StringBuilder sbInfo = new StringBuilder();
        sbInfo.append("{");
        sbInfo.append("arrEventID:").append(arrEventID).append(",");
        sbInfo.append("editFlag:").append(editFlag).append(",");
        sbInfo.append("eventType:").append(eventType).append(",");
        sbInfo.append("initOffset:").append(initOffset).append(",");
        sbInfo.append("termOffset:").append(termOffset).append(",");
        sbInfo.append("count:").append(count).append(",");
        sbInfo.append("avgHeartRate:").append(avgHeartRate).append(",");
        // 类型33、34的事件值按4.8828的系数换算
        if (33 == eventType || 34 == eventType) {
            // The product is computed in double, so no integer truncation occurs; for example, a
            // value of 1000 prints as about 4.8828.
            sbInfo.append("value:").append(4.8828 * value / 1000).append(",");
        } else {
            sbInfo.append("value:").append(value).append(",");
        }

        sbInfo.append("channelType:").append(channelType).append(",");
        // reservedByte is left out of this text form, although Jackson still serializes it as a
        // public field.
        sbInfo.append("stSlope:").append(stSlope);
        sbInfo.append("}");
        return sbInfo.toString();
    }
}
