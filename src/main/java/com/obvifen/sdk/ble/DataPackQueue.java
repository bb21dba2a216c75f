/*
 * Puts streamed responses back in index order and hands them to a QueueCallback one at a time.
 * addPacket stores each arrival with a timestamp. A send loop on its own thread wakes every half
 * period and looks for the packet whose index follows the last one handed on. If none has come and
 * more than timeoutB has passed since the last hand-off, it makes a filler packet with that index
 * so the stream moves on. Both sides share pendingPackets, lastIndex and sessionStart under the
 * list's lock; start and stop switch a session on and off, and shutdown ends the loop.
 */
package com.obvifen.sdk.ble;

import android.util.Log;

import com.obvifen.utils.ByteUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.BytesWriter;

public class DataPackQueue {


    private boolean enabled = true;
    private int retryCount = 2;
    private int sampleRate;
    private int samplesPerPeriod;
    private int period;
    private int timeoutA;
    private int timeoutB;
    private int halfPeriod;
    private Date sessionStart;
    private long lastSent;
    private QueueCallback listener;
    private final List<BleDevice.BleResponse> pendingPackets = new LinkedList<BleDevice.BleResponse>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Thirty minutes without a packet or a start call counts as a timeout.
     */
    private int timeoutMillis = 30 * 60 * 1000;
    private long lastActivity = System.currentTimeMillis();
    private byte lastIndex = 0;
    private byte maxIndex = (byte) 0x7F; //最大采集帧编号
    private final List<Byte> sentIndices = new LinkedList<Byte>(); //已经发送过的帧的索引列表

    public static SimpleDateFormat timeFormat = new SimpleDateFormat("MMddHHmmss");
    public static String startTimeText = timeFormat.format(new Date()); //获取当前时间

    public static BytesWriter byteWriter = new BytesWriter();
    private boolean active = false;
    private String deviceId;
    private long userId;
    private long ecgId;
    public static StringBuffer logBuffer = new StringBuffer();

    /**
     * Counts filler packets made by the send loop, across all queues.
     */
    public static int mockSpaceCount = 0;//模拟丢包计数


    public DataPackQueue(QueueCallback listener, int sampleRate, int samplesPerPeriod) {
        this.listener = listener;
        this.sampleRate = sampleRate;
        this.samplesPerPeriod = samplesPerPeriod;
        // Integer arithmetic throughout: sampleRate 250 and samplesPerPeriod 10 give period
        // 1000/250*10 = 40 ms, timeoutA 40*4 = 160 ms, timeoutB 40*11 = 440 ms and halfPeriod 20
        // ms. A sampleRate above 1000 makes every value 0, and a sampleRate of 0 divides by zero.
        this.period = 1000 / this.sampleRate * this.samplesPerPeriod;
        this.timeoutA = 1000 / this.sampleRate * this.samplesPerPeriod * (retryCount + 2);
        this.timeoutB = 1000 / this.sampleRate * this.samplesPerPeriod * (retryCount + 9);
        this.halfPeriod = period / 2;
        this.lastActivity = System.currentTimeMillis();
        this.lastSent = lastActivity;
        // The send loop starts here, before start is called, and idles until packets arrive or the
        // queue is active.
        executor.execute(new SendLoop());
    }

    public boolean isActive() {
        return active;
    }

    public void addPacket(BleDevice.BleResponse packet) {
        // Under the send loop's lock, so a filler it is handing on cannot overwrite lastIndex after this.
        synchronized (pendingPackets) {
            // The first packet of a session seeds lastIndex one below its own index so that it is
            // handed on first: index 5 sets lastIndex to 4, and the loop then asks for 5.
            if (sessionStart == null) {
                this.sessionStart = new Date();
                sessionStart = new Date(System.currentTimeMillis() - period);
                this.lastIndex = (byte) (packet.getIndex() - 1);
            }
            lastActivity = System.currentTimeMillis();
            packet.timestamp = lastActivity;

            this.pendingPackets.add(packet);
        }
    }

    /**
     * Marks the queue active so the send loop keeps running even with nothing pending, and resets
     * the inactivity clock; userId and ecgId are unboxed, so passing null throws.
     */
    public void start(String deviceId, Long userId, Long ecgId) {
        this.active = true;
        this.deviceId = deviceId;
        this.userId = userId;
        this.ecgId = ecgId;
        this.lastActivity = System.currentTimeMillis();
    }

    /**
     * Clearing sessionStart makes the next addPacket seed lastIndex from that packet.
     */
    public void stop() {
        this.active = false;
        synchronized (pendingPackets) {
            this.pendingPackets.clear();
            sessionStart = null;
        }
    }

    /**
     * Ends the send loop for good; the queue takes no more sessions.
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    public interface QueueCallback {
        void onPacket(BleDevice.BleResponse packet);

        void onTimeout();
    }

    /**
     * Walks the whole list, dropping entries older than timeoutB, and returns the last entry whose
     * index equals the one asked for or is 0. The send loop calls it while already holding the
     * lock, which is reentrant.
     */
    private BleDevice.BleResponse findPacket(byte index) {
        BleDevice.BleResponse result = null;
        long time = System.currentTimeMillis();
        synchronized (pendingPackets) {
            for (Iterator<BleDevice.BleResponse> it = pendingPackets.iterator(); it.hasNext(); ) {
                BleDevice.BleResponse pkt = it.next();
                if ((time - pkt.timestamp) > timeoutB)
                    it.remove();
                if (pkt.getIndex() == index || pkt.getIndex() == 0)
                    result = pkt;
            }
        }
        return result;
    }

    private class SendLoop implements Runnable {
        @Override
        public void run() {

            while (!executor.isShutdown()) {
                BleDevice.BleResponse packet = null;
                try {
                    long currentTime = System.currentTimeMillis();
                    // Works while a session is active or packets are still waiting; otherwise it
                    // polls every millisecond.
                    if (active || pendingPackets.size() != 0) {
                        Thread.sleep(halfPeriod);
                        // currentTime was read before the sleep; once 30 minutes pass with no
                        // activity, onTimeout fires on every pass until a packet or a start call
                        // resets lastActivity.
                        if (currentTime - lastActivity > getTimeout()) {
                            try {
                                listener.onTimeout();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        synchronized (pendingPackets) {
                            // Byte arithmetic wraps: after index 0x7F the next index asked for is
                            // (byte)0x80, that is -128, and after -1 it is 0.
                            byte next = (byte) (lastIndex + 1);
                            packet = findPacket(next);
                            //是否丢包
                            if (packet == null && (currentTime - lastSent) > timeoutB) {
                                mockSpaceCount++;
                                packet = BleDevice.BleResponse.create(next);
                                Log.e("DataPackMock:", "Space Pack:" + ByteUtils.byteToUnsignedShort(packet.getIndex()));
                            }
                            if (packet != null) {
                                if (listener != null) {
                                    try {
                                        listener.onPacket(packet);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                                // lastIndex follows whatever was handed on, so a packet matched by
                                // index 0 sets the next index asked for to 1.
                                lastIndex = packet.getIndex();
                                sentIndices.remove(packet);
                                // Removal is by identity; a filler was never in the list, so this
                                // does nothing for it.
                                pendingPackets.remove(packet);
                                lastSent = System.currentTimeMillis();
                            }
                        }
                    } else {
                        Thread.sleep(1);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public int getTimeout() {
        return timeoutMillis;
    }
}
