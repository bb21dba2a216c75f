/*
 * Builds and sends the messages an ECG client pushes through its MessageClient base: raw data
 * packs, patch packs, settings changes and user events. Each one is handed to the inherited
 * sendData together with a callback for the reply pack. SettingsCommand and UserEventCommand each
 * write a header with writeHeader and then their own fields, and buildCommand reads the same
 * fields back in the same order. Each command has two constructors: one takes an ECG record id for
 * messages built locally and passes null raw data to the base, and the other takes a byte array
 * for decoding. EnumEventType supplies the type byte a user event carries.
 */
package com.stream;

import java.util.UUID;

import utils.BytesReader;
import utils.BytesWriter;

/**
 * EcgMessageClient - ECG数据消息客户端
 * <p>
 * 继承自MessageClient，负责将ECG数据包、参数变更、用户事件发送到服务端。
 * <p>
 * 支持两种数据发送模式：
 * <ul>
 *   <li>sendEcgDataPack - 发送ECG数据块</li>
 *   <li>sendEcgDataPackPatch - 发送ECG数据补丁</li>
 * </ul>
 * <p>
 * 内部数据结构：
 * <ul>
 *   <li>SettingsCommand - ECG参数设置命令（起搏器、滤波器设置等）</li>
 *   <li>UserEventCommand - 用户触发的ECG事件（手动事件、症状标记等）</li>
 *   <li>EnumEventType - 触发事件类型枚举</li>
 * </ul>
 *
 * @see MessageClient 父类
 * @see WebCommand.StreamCommand ECG数据命令
 * @see WebCommand.StreamPatchCommand ECG数据补丁命令
 */
public class EcgMessageClient extends MessageClient {

    /**
     * 构造ECG消息客户端
     */
    public EcgMessageClient(UUID patientId, String deviceId) {
        super(patientId, deviceId);
    }

    /**
     * 发送ECG数据包
     * <p>
     * 将ECG数据封装为StreamCommand命令发送到服务端。
     *
     * @param ecgData ECG数据字节数组
     * @param callback 服务端响应回调
     */
    public void sendEcgDataPack(long timestamp, int packNo, byte[] ecgData, WebCommand.Callback<WebCommand.WebDataPack> callback) {
        // The two pack methods take the same arguments and differ only in the command class,
        // StreamCommand here and StreamPatchCommand below; the final flag is fixed to true in
        // both.
        this.sendData(new WebCommand.StreamCommand(timestamp, packNo, ecgData, true), callback);
    }

    /**
     * 发送ECG数据补丁包
     * <p>
     * 将ECG数据封装为StreamPatchCommand命令发送到服务端。
     *
     * @param ecgData ECG数据补丁字节数组
     * @param callback 服务端响应回调
     */
    public void sendEcgDataPackPatch(long timestamp, int packNo, byte[] ecgData, WebCommand.Callback<WebCommand.WebDataPack> callback) {
        this.sendData(new WebCommand.StreamPatchCommand(timestamp, packNo, ecgData, true), callback);
    }

    /**
     * 发送ECG参数设置变更
     *
     * @param command 参数设置命令
     * @param callback 服务端响应回调
     */
    public void sendSettingChange(SettingsCommand command, WebCommand.Callback<WebCommand.WebDataPack> callback) {
        // Settings changes and user events use the same sendData path as data packs; only the
        // command object differs.
        this.sendData(command, callback);
    }

    /**
     * 发送用户事件
     *
     * @param command 用户事件命令
     * @param callback 服务端响应回调
     */
    public void sendUserEvent(UserEventCommand command, WebCommand.Callback<WebCommand.WebDataPack> callback) {
        this.sendData(command, callback);
    }

    /**
     * ECG参数设置命令
     * <p>
     * 封装ECG监测参数的变更通知，包括：
     * <ul>
     *   <li>起搏器设置</li>
     *   <li>高通/低通滤波器设置</li>
     *   <li>陷波滤波器设置</li>
     *   <li>关联的ECG记录ID</li>
     * </ul>
     */
    public static class SettingsCommand extends WebCommand {
        /** 命令类型标识：参数设置 */
        public final static byte CMD_TYPE_SETTINGS = 0x02;

        /** 关联的ECG记录ID */
        private long ecgId;

        /** 起搏器设置 */
        private byte paceMaker;
        /** 高通滤波器设置 */
        private byte highPass;
        /** 陷波滤波器设置 */
        private byte notchFilter;
        /** 低通滤波器设置 */
        private byte lowPass;

        /**
         * Builds a settings message to send. paceMaker and lowPass stay 0 unless they are set, so
         * a fresh command encodes ecgId followed by the bytes 0, 2, 1, 0.
         */
        public SettingsCommand(long ecgId){
            super(null);
            this.ecgId = ecgId;
            // Set here, not in the declarations, whose initializers would run after a parse.
            this.highPass = 2;
            this.notchFilter = 1;
        }

        /**
         * Decodes a received message. The fields come only from the parse, so highPass and
         * notchFilter take whatever bytes were sent, not the defaults above.
         */
        public SettingsCommand(byte[] rawData){
            super(rawData);
        }

        @Override
        public boolean isNeedAck() {
            return true;
        }

        @Override
        public byte getCmdType() {
            return CMD_TYPE_SETTINGS;
        }

        @Override
        protected void buildCommand(BytesReader reader) {
            // The reads must match toBytes field for field: ecgId, then paceMaker, highPass,
            // notchFilter and lowPass. Adding or reordering a field needs the same change in both
            // methods, or every later field is read from the wrong offset.
            ecgId = reader.readLong();
            paceMaker = reader.readByte();
            highPass = reader.readByte();
            notchFilter = reader.readByte();
            lowPass = reader.readByte();
        }
        @Override
        public byte[] toBytes() {
            BytesWriter writer = new BytesWriter();
            // The header goes first, and the field bytes follow it in the order buildCommand reads
            // them.
            super.writeHeader(writer);
            writer.writeLong(ecgId);
            writer.writeByte(paceMaker);
            writer.writeByte(highPass);
            writer.writeByte(notchFilter);
            writer.writeByte(lowPass);
            return writer.toBytes();
        }

        @Override
        public WebDataPack executeOnServer(String topic, WebCommand webCommand) {
            return null;
        }

        public byte getPaceMaker() {
            return paceMaker;
        }

        public void setPaceMaker(byte paceMaker) {
            this.paceMaker = paceMaker;
        }

        public byte getHighPass() {
            return highPass;
        }

        public void setHighPass(byte highPass) {
            this.highPass = highPass;
        }

        public byte getNotchFilter() {
            return notchFilter;
        }

        public void setNotchFilter(byte notchFilter) {
            this.notchFilter = notchFilter;
        }

        public byte getLowPass() {
            return lowPass;
        }

        public void setLowPass(byte lowPass) {
            this.lowPass = lowPass;
        }

        public long getEcgId() {
            return ecgId;
        }

        public void setEcgId(long ecgId) {
            this.ecgId = ecgId;
        }
    }

    /**
     * 用户触发事件枚举
     * <p>
     * 定义用户在ECG监测过程中可触发的事件类型：
     * <ul>
     *   <li>MANUAL_TRIGGER - 手动触发事件</li>
     *   <li>MEDICATION - 服药事件</li>
     *   <li>SYMPTOM - 症状事件</li>
     * </ul>
     */
    public enum EnumEventType{
        /** 手动触发事件 */
        MANUAL_TRIGGER((byte) 0x3D),
        /** 服药事件 */
        MEDICATION((byte) 0x3E),
        /** 症状事件 */
        SYMPTOM((byte) 0x3F);

        /**
         * This byte is written into UserEventCommand.eventType. The values 0x3D, 0x3E and 0x3F are
         * 61, 62 and 63, the codes EcgEventCodes maps to the manual trigger, medication and
         * symptom events.
         */
        private byte value;

        EnumEventType(byte value)
        {
            this.value = value;
        }
        public byte getValue(){
            return value;
        }
    }

    /**
     * 用户事件命令
     * <p>
     * 封装用户在ECG监测过程中触发的事件信息，包括：
     * <ul>
     *   <li>关联的ECG记录ID</li>
     *   <li>事件起始和终止偏移位置</li>
     *   <li>事件类型</li>
     *   <li>平均心率</li>
     * </ul>
     */
    public static class UserEventCommand extends WebCommand {
        /** 命令类型标识：用户事件 */
        public final static byte CMD_TYPE_USER_EVENT = 0x03;

        /** 关联的ECG记录ID */
        private long ecgId;
        /** 事件起始偏移位置 */
        private  int initOffset;
        /** 事件终止偏移位置 */
        private  int termOffset;
        /** 事件类型（对应EnumEventType枚举值） */
        private byte eventType;
        /** 平均心率 */
        private short avgHeartRate;

        /**
         * Defaults eventType to MANUAL_TRIGGER (0x3D), so a command sent without calling
         * setEventType still carries a defined event type. The offsets and avgHeartRate stay 0
         * until set.
         */
        public UserEventCommand(long ecgId){
            super(null);
            this.ecgId = ecgId;
            this.eventType = EnumEventType.MANUAL_TRIGGER.getValue();
        }

        /**
         * When decoding, eventType is the raw byte received and may be any value, not only one of
         * the three enum values.
         */
        public UserEventCommand(byte[] rawData){
            super(rawData);
        }

        @Override
        public byte getCmdType() {
            return CMD_TYPE_USER_EVENT;
        }

        @Override
        protected void buildCommand(BytesReader reader) {
            // The order must match toBytes below: ecgId, initOffset, termOffset, eventType,
            // avgHeartRate. A change to one method needs the same change in the other.
            ecgId = reader.readLong();
            initOffset = reader.readInt();
            termOffset = reader.readInt();
            eventType = reader.readByte();
            avgHeartRate = reader.readShort();
        }

        @Override
        public byte[] toBytes() {
            BytesWriter writer = new BytesWriter();
            super.writeHeader(writer);
            writer.writeLong(ecgId);
            writer.writeInt(initOffset);
            writer.writeInt(termOffset);
            writer.writeByte(eventType);
            writer.writeShort(avgHeartRate);
            return writer.toBytes();
        }

        @Override
        public WebDataPack executeOnServer(String topic, WebCommand webCommand) {
            return null;
        }

        @Override
        public boolean isNeedAck() {
            return true;
        }

        public long getEcgId() {
            return ecgId;
        }

        public void setEcgId(long ecgId) {
            this.ecgId = ecgId;
        }

        public  int getInitOffset() {
            return initOffset;
        }

        public void setInitOffset( int initOffset) {
            this.initOffset = initOffset;
        }

        public  int getTermOffset() {
            return termOffset;
        }

        public void setTermOffset( int termOffset) {
            this.termOffset = termOffset;
        }

        public byte getEventType() {
            return eventType;
        }

        /**
         * Takes the enum but stores only its byte, so getEventType returns a byte such as 0x3E
         * after MEDICATION is set. A null argument throws NullPointerException.
         */
        public void setEventType(EnumEventType eventType) {
            this.eventType = eventType.getValue();
        }

        public short getAvgHeartRate() {
            return avgHeartRate;
        }

        public void setAvgHeartRate(short avgHeartRate) {
            this.avgHeartRate = avgHeartRate;
        }
    }
}
