// Part of the backend server's stand-in: one ECG record with its data, events and report parts.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;

/**
 * Part of the backend stand-in (BackendServer): one ECG record as the app created it, with the ECG
 * data and the user events it received and the report parts served for it.
 */
public class EcgRecord {
    /** 125 samples a second, 2 bytes a sample: the raw ECG payload as the app streams and uploads it. */
    public static final int BYTES_PER_SECOND = 250;

    /** The record as the app sent it (EcgDataModel fields), with id, userid and status set by the server. */
    public final JsonObject model;
    /** User events from the WebSocket: eventtype, initoffset, termoffset, avgheartrate. */
    public final JsonArray events = new JsonArray();

    /** Report parts as JSON text, served as they are; null until EcgReports fills them. */
    public String reportLasted;
    public String totalStatistic;
    public String trend;
    public String hrhist;

    private byte[] data = new byte[0];

    EcgRecord(JsonObject model) {
        this.model = model;
    }

    public long id() {
        return model.get("id").getAsLong();
    }

    /** The raw ECG bytes received so far. */
    public synchronized byte[] data() {
        return data.clone();
    }

    /** Writes bytes at pos (a resent stream pack lands where it was the first time). */
    synchronized void write(long pos, byte[] bytes) {
        int end = (int) pos + bytes.length;
        if (end > data.length) {
            data = Arrays.copyOf(data, end);
        }
        System.arraycopy(bytes, 0, data, (int) pos, bytes.length);
    }

    synchronized void append(byte[] bytes) {
        write(data.length, bytes);
    }

    /** The bytes from initOffset to termOffset (ms from the start), empty past the end. */
    synchronized byte[] range(long initOffsetMs, long termOffsetMs) {
        long from = Math.min(data.length, initOffsetMs * BYTES_PER_SECOND / 1000);
        long to = Math.min(data.length, termOffsetMs * BYTES_PER_SECOND / 1000);
        return Arrays.copyOfRange(data, (int) from, (int) Math.max(from, to));
    }
}
