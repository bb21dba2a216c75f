/*
 * Wraps status and result frames under header code 0x31 with frame types 0x00 and 0x01, returning
 * the given bytes as payload and reporting each as a response.
 */
package com.obvifen.service.ble;

public class BleNotifyCommands {
    /**
     * Unlike NotifyResultPayload it does not override isExtended, so its extended flag comes from
     * BaseFrame.
     */
    public static class NotifyStatusPayload extends BleCommand {
        private byte[] payload;

        public NotifyStatusPayload(byte[] data) {
            super(data);
            this.payload = data;
        }

        @Override
        public byte getHeaderCode() {
            return 0x31;
        }

        @Override
        public byte getFrameType() {
            return 0x00;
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

    public static class NotifyResultPayload extends BleCommand {
        private byte[] payload;

        public NotifyResultPayload(byte[] data) {
            super(data);
            this.payload = data;
        }

        @Override
        public byte getHeaderCode() {
            return 0x31;
        }

        @Override
        public byte getFrameType() {
            return 0x01;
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
}
