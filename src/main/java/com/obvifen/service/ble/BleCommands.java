/*
 * Defines frame classes that all use header code 0x01 and report themselves as extended, differing
 * mainly in frame type. Classes built from a byte array report themselves as responses, while the
 * no-argument ones pass an empty array and keep BaseFrame's own isResponse and getPayload. Two
 * pairs share a frame type, 0x22 and 0x23, so the response flag and payload are what tell each
 * pair apart.
 */
package com.obvifen.service.ble;

import com.obvifen.utils.ByteWriter;

public class BleCommands {
    public static class QueryCommand extends BleCommand {
        public QueryCommand() {
            super(new byte[0]);
        }

        @Override
        public byte getHeaderCode() {
            return 0x01;
        }

        @Override
        public byte getFrameType() {
            return 0x11;
        }

        @Override
        public boolean isExtended() {
            return true;
        }
    }

    /**
     * Same header and type 0x22 as RawPayloadCommand; it differs only in sending an empty array
     * and inheriting BaseFrame's isResponse and getPayload.
     */
    public static class EmptyPayloadCommand extends BleCommand {
        public EmptyPayloadCommand() {
            super(new byte[0]);
        }

        @Override
        public byte getHeaderCode() {
            return 0x01;
        }

        @Override
        public byte getFrameType() {
            return 0x22;
        }

        @Override
        public boolean isExtended() {
            return true;
        }
    }

    public static class RawAckCommand extends BleCommand {
        /**
         * Holds the caller's array itself rather than a copy, so later changes to that array show
         * up in getPayload.
         */
        private byte[] payload;

        public RawAckCommand(byte[] data) {
            super(data);
            this.payload = data;
        }
        @Override
        public byte getHeaderCode() {
            return 0x01;
        }

        @Override
        public byte getFrameType() {
            return 0x21;
        }

        @Override
        public boolean isExtended() {
            return true;
        }

        @Override
        public boolean isResponse() {
            return true;
        }

        @Override
        public byte[] getPayload() {
            return this.payload;
        }
    }

    public static class RawPayloadCommand extends BleCommand {
        private byte[] payload;

        public RawPayloadCommand(byte[] data) {
            super(data);
            this.payload = data;
        }
        @Override
        public byte getHeaderCode() {
            return 0x01;
        }

        @Override
        public byte getFrameType() {
            return 0x22;
        }

        @Override
        public boolean isExtended() {
            return true;
        }

        @Override
        public boolean isResponse() {
            return true;
        }

        @Override
        public byte[] getPayload() {
            return this.payload;
        }
    }

    /**
     * Shares type 0x23 with SetTimeCommand but carries no data and keeps BaseFrame's response
     * flag.
     */
    public static class SyncRequestCommand extends BleCommand {
        public SyncRequestCommand() {
            super(new byte[0]);
        }

        @Override
        public byte getHeaderCode() {
            return 0x01;
        }

        @Override
        public byte getFrameType() {
            return 0x23;
        }

        @Override
        public boolean isExtended() {
            return true;
        }
    }

    public static class SetTimeCommand extends BleCommand {
        /**
         * Prefix bytes placed before the timestamp; this class never modifies the array.
         */
        private byte[] payload;
        private long timestamp;

        public SetTimeCommand(byte[] data, long timestamp) {
            super(data);
            this.payload = data;
            this.timestamp = timestamp;
        }

        @Override
        public byte[] getPayload() {
            // A new array is built on every call: the constructor bytes, then the timestamp as
            // ByteWriter encodes a long, then two zero bytes. Neither field changes, so repeated
            // calls give equal contents.
            final ByteWriter writer = new ByteWriter();
            writer.writeBytes(payload);
            writer.writeLong(timestamp);
            writer.writeByte((byte) (0));
            writer.writeByte((byte) (0));
            return writer.toByteArray();
        }

        @Override
        public byte getHeaderCode() {
            return 0x01;
        }

        @Override
        public byte getFrameType() {
            return 0x23;
        }

        @Override
        public boolean isExtended() {
            return true;
        }

        @Override
        public boolean isResponse() {
            return true;
        }
    }
}
