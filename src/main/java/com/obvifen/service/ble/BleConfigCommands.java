/*
 * Defines configuration frames that all use header code 0x21 and report themselves as extended,
 * each told apart by its frame type. The no-argument classes pass an empty array to BaseFrame, and
 * all but ConfigFlagCommand keep BaseFrame's isResponse and getPayload. The array-taking classes
 * keep the caller's array as their payload and answer true to isResponse. Frame type 0x04 is
 * shared by ConfigOpenCommand and ConfigReadCommand, so only the response flag and payload
 * distinguish them.
 */
package com.obvifen.service.ble;

public class BleConfigCommands {
    public static class ConfigResetCommand extends BleCommand {
        public ConfigResetCommand() {
            super(new byte[0]);
        }

        @Override
        public byte getHeaderCode() {
            return 0x21;
        }

        @Override
        public byte getFrameType() {
            return 0x01;
        }

        @Override
        public boolean isExtended() {
            return true;
        }
    }

    public static class ConfigStartCommand extends BleCommand {
        public ConfigStartCommand() {
            super(new byte[0]);
        }

        @Override
        public byte getHeaderCode() {
            return 0x21;
        }

        @Override
        public byte getFrameType() {
            return 0x02;
        }

        @Override
        public boolean isExtended() {
            return true;
        }
    }

    public static class ConfigInfoCommand extends BleCommand {
        public ConfigInfoCommand() {
            super(new byte[0]);
        }

        @Override
        public byte getHeaderCode() {
            return 0x21;
        }

        @Override
        public byte getFrameType() {
            return 0x03;
        }

        @Override
        public boolean isExtended() {
            return true;
        }
    }

    /**
     * Sends no data under the same type 0x04 as ConfigReadCommand; its response flag comes from
     * BaseFrame.
     */
    public static class ConfigOpenCommand extends BleCommand {
        public ConfigOpenCommand() {
            super(new byte[0]);
        }

        @Override
        public byte getHeaderCode() {
            return 0x21;
        }

        @Override
        public byte getFrameType() {
            return 0x04;
        }

        @Override
        public boolean isExtended() {
            return true;
        }
    }

    /**
     * Response variant of type 0x04 carrying caller data, unlike ConfigOpenCommand.
     */
    public static class ConfigReadCommand extends BleCommand {
        private byte[] payload;

        public ConfigReadCommand(byte[] data) {
            super(data);
            // Kept by reference, so the returned payload changes if the caller later edits its
            // array.
            this.payload = data;
        }

        @Override
        public byte getHeaderCode() {
            return 0x21;
        }

        @Override
        public byte getFrameType() {
            return 0x04;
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
     * Frame type 0x05 returning the caller's bytes unchanged as its payload.
     */
    public static class ConfigWriteCommand extends BleCommand {
        private byte[] payload;

        public ConfigWriteCommand(byte[] data) {
            super(data);
            this.payload = data;
        }

        @Override
        public byte getHeaderCode() {
            return 0x21;
        }

        @Override
        public byte getFrameType() {
            return 0x05;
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

    public static class ConfigMacCommand extends BleCommand {
        /**
         * Field initializers run before the constructor body, so the assignment in the constructor
         * replaces this six-byte array and getPayload returns the caller's array at whatever
         * length it has. With no access modifier, other classes in this package can also reassign
         * it.
         */
        byte[] payload = new byte[6];

        public ConfigMacCommand(byte[] data) {
            super(data);
            this.payload = data;
        }

        @Override
        public byte getHeaderCode() {
            return 0x21;
        }

        @Override
        public byte getFrameType() {
            return 0x06;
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

    public static class ConfigSyncCommand extends BleCommand {
        public ConfigSyncCommand() {
            super(new byte[0]);
        }

        @Override
        public byte getHeaderCode() {
            return 0x21;
        }

        @Override
        public byte getFrameType() {
            return 0x07;
        }

        @Override
        public boolean isExtended() {
            return true;
        }
    }

    public static class ConfigClearCommand extends BleCommand {
        public ConfigClearCommand() {
            super(new byte[0]);
        }

        @Override
        public byte getHeaderCode() {
            return 0x21;
        }

        @Override
        public byte getFrameType() {
            return 0x08;
        }

        @Override
        public boolean isExtended() {
            return true;
        }
    }

    public static class ConfigPingCommand extends BleCommand {
        public ConfigPingCommand() {
            super(new byte[0]);
        }

        @Override
        public byte getHeaderCode() {
            return 0x21;
        }

        @Override
        public byte getFrameType() {
            return 0x09;
        }

        @Override
        public boolean isExtended() {
            return true;
        }
    }

    public static class ConfigFlagCommand extends BleCommand {
        public ConfigFlagCommand() {
            super(new byte[0]);
        }

        @Override
        public byte getHeaderCode() {
            return 0x21;
        }

        @Override
        public byte getFrameType() {
            return 0x31;
        }

        @Override
        public boolean isExtended() {
            return true;
        }

        @Override
        public boolean isResponse() {
            return true;
        }

        /**
         * Ignores the empty array given to BaseFrame and returns a fresh array holding a single
         * zero byte on each call, so changing the result does not affect later calls.
         */
        @Override
        public byte[] getPayload() {
            return new byte[1];
        }
    }

    /**
     * Type 0x32, next to ConfigFlagCommand's 0x31; the caller's bytes go out as the payload.
     */
    public static class SetConfigCommand extends BleCommand {
        private byte[] payload;

        public SetConfigCommand(byte[] data) {
            super(data);
            this.payload = data;
        }

        @Override
        public byte getHeaderCode() {
            return 0x21;
        }

        @Override
        public byte getFrameType() {
            return 0x32;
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
