/*
 * Holds the UUID strings of the service and characteristics that the device code binds to, plus a
 * table that names some of them. The static block fills the table when the class loads, and
 * lookupName is its only reader. BleDevice.bindCharacteristics calls it with a null default to
 * skip any service whose UUID string is not a key.
 */
package com.obvifen.sdk.ble;

import java.util.HashMap;
import java.util.UUID;

public class BleAction  {
    private static HashMap<String, String> uuidNames = new HashMap<String, String>();
    public static String fitPatchServiceUuid = "0000ecf0-0000-1000-8000-00805f9b34fb";
    public static String oadServiceUuid = "f000ffc0-0451-4000-b000-000000000000";
    public static String oadImgIdentifyUuid = "f000ffc1-0451-4000-b000-000000000000";
    public static String oadImgBlockUuid = "f000ffc2-0451-4000-b000-000000000000";
    public static String oadImgCountUuid = "f000ffc3-0451-4000-b000-000000000000";
    public static String oadImgStatusUuid = "f000ffc4-0451-4000-b000-000000000000";
    public static String notifyUuidText = "0000ecf2-0000-1000-8000-00805f9b34fb";
    public static UUID notifyUuid = UUID.fromString(notifyUuidText);
    /**
     * Streamed data arrives on the notify characteristic; BgService compares its UUID string.
     */
    public static UUID RESPONSE = notifyUuid;
    public static String dataUuidText = "0000ecf1-0000-1000-8000-00805f9b34fb";
    public static UUID dataUuid = UUID.fromString(dataUuidText);
    /**
     * Standard Client Characteristic Configuration descriptor, which setNotification writes to
     * turn notifications on or off.
     */
    public static String clientConfigUuidText = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        uuidNames.put(fitPatchServiceUuid, "FitPatch Service");
        uuidNames.put(oadServiceUuid, "OAD Service");
        uuidNames.put(oadImgIdentifyUuid, "OAD Img Indentify");
        uuidNames.put(oadImgBlockUuid, "OAD Img Block CHARACTERISTIC");
        uuidNames.put(oadImgCountUuid, "OAD Img Count CHARACTERISTIC");
        uuidNames.put(oadImgStatusUuid, "OAD Img Status CHARACTERISTIC");
    }

    /**
     * Matches by exact string, so a key must be in the lowercase form that UUID.toString()
     * produces; a miss returns defValue, which may be null.
     */
    public static String lookupName(String uuid, String defValue) {
        String name = uuidNames.get(uuid);
        return name == null ? defValue : name;
    }
}
