/*
 * Turns a received frame into the matching WebCommand subclass. It reads the three header bytes,
 * looks the type byte up among the five registered classes and creates an instance through its
 * byte[] constructor by reflection. The ack flag and index from the header are then copied onto
 * the command, and buildCommand runs again with the reader that read the header.
 */
package com.stream;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import utils.BytesReader;

public class WebCommandFactory {
    private static Map<Byte, Class> cmdMap = new HashMap<>();

    static {
        cmdMap.put(WebCommand.CMD_TYPE_STREAM_PACK, WebCommand.StreamCommand.class);
        cmdMap.put(WebCommand.CMD_TYPE_STREAM_PACK_PATCH, WebCommand.StreamPatchCommand.class);
        cmdMap.put(WebCommand.CMD_TYPE_BYTES_PACK, WebCommand.BytesCommand.class);
        cmdMap.put(WebCommand.CMD_TYPE_SUBSCRIBE, WebCommand.Subscribe.class);
        cmdMap.put(WebCommand.CMD_TYPE_UnSUBSCRIBE, WebCommand.UnSubscribe.class);
    }

    public static WebCommand newWebCommand(byte[] bytes) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        BytesReader reader = new BytesReader(bytes);

        byte ackFlag = reader.readByte();
        byte packIndex = reader.readByte();
        Byte cmdType = reader.readByte();

        boolean needAck = WebCommand.SYS_CMD_TYPE_REPLY_YES == ackFlag;

        // A type byte with no entry leaves type null, and getConstructor then throws
        // NullPointerException.
        Class<? extends WebCommand> type = cmdMap.get(cmdType);
        Constructor<? extends WebCommand> c = type.getConstructor(byte[].class);
        // The constructor gets the whole frame, header included, and parses it once before the
        // second parse below.
        WebCommand cmd = c.newInstance(new Object[]{bytes});
        cmd.needAck = needAck;
        cmd.packIndex = packIndex;
        cmd.buildCommand(reader);
        return cmd;
    }

}
