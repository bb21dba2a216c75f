/*
 * Defines the binary commands exchanged over the socket and the frame layout they share: a
 * one-byte ack flag (-1 asks for an ack, 0 does not), a one-byte pack index, a one-byte command
 * type, then a type-specific payload. Each command's toBytes writes the header through
 * writeHeader, which also stamps the command with the next value of a shared index counter, and
 * then the payload. buildCommand does the reverse from a BytesReader and is run by the constructor
 * when it is given bytes. WebDataPack reads and writes the same three-byte header for any received
 * frame and keeps the rest as raw data.
 */
package com.stream;

import utils.BytesReader;
import utils.BytesWriter;

public abstract class WebCommand {
    final static public byte CMD_TYPE_STREAM_PACK=-13;
    final static public byte CMD_TYPE_STREAM_PACK_PATCH=-10;
    final static public byte CMD_TYPE_BYTES_PACK=-12;
    final static public byte CMD_TYPE_ANSWER=-11;
    /**
     *  Read and Observer from Server Publish
     * **/
    final static public byte CMD_TYPE_SUBSCRIBE=-15;
    /**
     *  Close read and Observer from Server Publish
     * **/
    final static public byte CMD_TYPE_UnSUBSCRIBE=-14;

    final public static byte SYS_CMD_TYPE_REPLY_NO=0;
    final public static byte SYS_CMD_TYPE_REPLY_YES=-1;

    /**
     * One counter for every WebCommand in the process, stepped by each writeHeader call. As a byte
     * it runs 0 to 127, wraps to -128 and climbs back, so 256 indices repeat in turn.
     */
    private static byte G_PACK_INDEX=0;

    public interface Callback<T> {
        void onSuccess(T recData);
        void onSuccessString(String recData);
        void onFailure(Throwable t);
        void onClose(int code, String reason);
    }

    /**
     * Index of the most recent serialization: 0 until toBytes is first called, and changed by each
     * later call.
     */
    byte packIndex = 0;
    boolean needAck = false;
    /**
     * Set by the client when the command is queued; it receives the reply for commands that need
     * an ack.
     */
    Callback<WebDataPack> cb;
    protected byte[] data;

    byte getPackIndex() {
        return packIndex;
    }

    /**
     * buildCommand runs here, before any subclass constructor body. The subclass fields it fills
     * have no initializers, so the parsed values are kept. With null nothing is parsed, and the
     * subclass fills its fields itself.
     */
    public WebCommand(byte[] data){
        if(data != null) {
            BytesReader reader = new BytesReader(data);
            buildCommand(reader);
        }
    }

    public boolean isNeedAck() {
        return needAck;
    }
    public abstract byte getCmdType();

    public byte[] getData(){
        return this.data;
    }

    protected abstract void buildCommand(BytesReader reader);



    void writeHeader(BytesWriter writer){
        // Drawn before the header is written, so the frame and getPackIndex agree; the
        // post-increment gives the very first command 0.
        packIndex = G_PACK_INDEX++;
        if(isNeedAck()){
            writer.writeByte(SYS_CMD_TYPE_REPLY_YES);
        }else{
            writer.writeByte(SYS_CMD_TYPE_REPLY_NO);
        }
        writer.writeByte(getPackIndex());
        writer.writeByte(getCmdType());
    }

    public byte[] toBytes(){
        BytesWriter writer = new BytesWriter();
        writeHeader(writer);
        writer.writeBytes(data);
        return writer.toBytes();
    }

    /**
     * Raw payload with no fields of its own: the frame is just the header followed by the bytes.
     */
    public static class BytesCommand extends WebCommand{
        private static byte cmdType = CMD_TYPE_BYTES_PACK;
        public BytesCommand(byte[] data, boolean needAck) {
            super(data);
            this.needAck = needAck;
        }

        @Override
        public byte getCmdType() {
            return cmdType;
        }

        @Override
        protected void buildCommand(BytesReader reader) {
            // Takes every byte from the reader's position to the end as the payload.
            this.data = reader.readBytes(reader.getIndex( ), reader.getBytesLenght( )-reader.getIndex( ));
        }


        @Override
        public WebDataPack executeOnServer(String topic, WebCommand originalCmd) {
            // Not Implements, Only for Sending Data
            return null;
        }

        @Override
        public byte[] toBytes(){
            BytesWriter writer = new BytesWriter();
            writeHeader(writer);
            writer.writeBytes(getData());
            return writer.toBytes();
        }
    }

    /**
     * Payload is an 8-byte recordId, a 4-byte timeIndex and then the record, so the record starts
     * at byte 15 of the frame; StreamCommand uses the same layout under a different type byte.
     */
    public static class StreamPatchCommand extends WebCommand{

        private static byte cmdType = CMD_TYPE_STREAM_PACK_PATCH;

        private long recordId;
        private int timeIndex;

        public StreamPatchCommand(long recordId, int index, byte[] record, boolean needAck) {
            super(null);
            this.timeIndex = index;
            this.recordId = recordId;
            this.data  = record;
            this.needAck = needAck;
        }

        /**
         * Parses a received payload; the four-argument constructor builds one for sending.
         */
        public StreamPatchCommand(byte[] data) {
            super(data);
        }

        public long getRecordId() {
            return recordId;
        }

        public int getTimeIndex() {
            return timeIndex;
        }

        @Override
        public byte getCmdType() {
            return cmdType;
        }

        @Override
        protected void buildCommand(BytesReader reader) {
            // Reads in the order toBytes writes: recordId, timeIndex, then the remainder as the
            // record.
            this.recordId = reader.readLong();
            this.timeIndex = reader.readInt();
            this.data = reader.readBytes(reader.getIndex( ), reader.getBytesLenght( )-reader.getIndex( ));
        }

        @Override
        public WebDataPack executeOnServer(String topic, WebCommand originalCmd) {
            // Not Implements, Only for Sending Data
            return null;
        }

        @Override
        public byte[] toBytes(){
            BytesWriter writer = new BytesWriter();
            writeHeader(writer);
            writer.writeLong(this.recordId);
            writer.writeInt(getTimeIndex());
            writer.writeBytes(getData());
            return writer.toBytes();
        }
    }

    public static class StreamCommand extends WebCommand{

        private static byte cmdType = CMD_TYPE_STREAM_PACK;

        private int timeIndex;
        private long recordId;

        public StreamCommand(long recordId, int index, byte[] record, boolean needAck) {
            super(null);
            this.timeIndex = index;
            this.recordId = recordId;
            this.data  = record;
            this.needAck = needAck;
        }

        public StreamCommand(byte[] data) {
            super(data);
        }

        public int getTimeIndex() {
            return timeIndex;
        }

        @Override
        public byte getCmdType() {
            return cmdType;
        }

        @Override
        protected void buildCommand(BytesReader reader) {
            this.recordId = reader.readLong();
            this.timeIndex = reader.readInt();
            this.data = reader.readBytes(reader.getIndex( ), reader.getBytesLenght( )-reader.getIndex( ));
        }

        @Override
        public WebDataPack executeOnServer(String topic, WebCommand originalCmd) {
            // Nothing to do
            return null;
        }

        @Override
        public byte[] toBytes(){
            BytesWriter writer = new BytesWriter();
            writeHeader(writer);
            writer.writeLong(this.recordId);
            writer.writeInt(getTimeIndex());
            writer.writeBytes(getData());
            return writer.toBytes();
        }
    }

    public static class Subscribe extends WebCommand {

        public Subscribe(String topic, boolean needAck) {
            // getBytes uses the platform default charset, and the base constructor turns those
            // bytes into data.
            super(topic.getBytes());
            this.needAck = needAck;
        }

        @Override
        public byte getCmdType() {
            return CMD_TYPE_SUBSCRIBE;
        }

        @Override
        protected void buildCommand(BytesReader reader) {
            // The topic bytes are the payload.
            this.data = reader.readBytes(reader.getIndex( ), reader.getBytesLenght( )-reader.getIndex( ));
        }

        @Override
        public WebDataPack executeOnServer(String topic, WebCommand originalCmd) {
            return null;
        }
    }


    public static class UnSubscribe extends WebCommand {

        public UnSubscribe(String topic, boolean needAck) {
            super(topic.getBytes());
            this.needAck = needAck;
        }

        @Override
        public byte getCmdType() {
            return CMD_TYPE_UnSUBSCRIBE;
        }

        @Override
        protected void buildCommand(BytesReader reader) {
            // The topic bytes are the payload.
            this.data = reader.readBytes(reader.getIndex( ), reader.getBytesLenght( )-reader.getIndex( ));
        }

        @Override
        public WebDataPack executeOnServer(String topic, WebCommand originalCmd) {
            return null;
        }
    }

    /**
     * Any received frame, split into header fields and payload without knowing the layout of its
     * command type.
     */
    public static class WebDataPack {
        private byte packIndex = 0;
        private boolean ack;
        private byte cmdType;
        private byte[] data;

        public WebDataPack(boolean ack, byte packIndex, byte cmdType, byte[] data) {
            this.ack = ack;
            this.packIndex = packIndex;
            this.cmdType = cmdType;
            this.data = data;
        }

        public WebDataPack(byte[] rawData){
            // Only -1 counts as an ack; any other first byte reads as false. A frame needs at
            // least 3 bytes, since shorter input makes the index or the array size here invalid
            // and throws; a 5-byte frame, for example, leaves 2 bytes of data.
            this.ack = rawData[0] == SYS_CMD_TYPE_REPLY_YES;
            this.packIndex = rawData[1];
            this.cmdType = rawData[2];
            this.data = new byte[rawData.length -3];
            System.arraycopy(rawData,3,this.data,0, this.data.length);
        }

        public byte getCmdType() {
            return cmdType;
        }

        public void setCmdType(byte cmdType) {
            this.cmdType = cmdType;
        }

        public byte[] getData() {
            return data;
        }

        public byte getPackIndex() {
            return packIndex;
        }

        public byte[] toBytes(){
            BytesWriter writer = new BytesWriter();
            // The flag is written back as -1 or 0, so a frame read with any other first byte comes
            // out as 0.
            writer.writeByte(this.ack?SYS_CMD_TYPE_REPLY_YES :SYS_CMD_TYPE_REPLY_NO);
            writer.writeByte(this.packIndex);
            writer.writeByte(this.cmdType);
            writer.writeBytes(this.data);
            return writer.toBytes();
        }

        public boolean isAck() {
            return ack;
        }
    }

    /**
     * Every subclass here returns null.
     */
    public abstract WebDataPack executeOnServer(String topic, WebCommand command);
}
