// Stands in for the ECG patch, a Bluetooth LE device, through Robolectric's Bluetooth shadows.
package stubs.patch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import stubs.ecg.EcgSignal;
import utils.DataCoder;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the ECG patch (a Bluetooth LE peripheral) through Robolectric's Bluetooth shadows. It
 * advertises a "FitPatch" name to running LE scans, accepts GATT connections with the patch's service
 * layout (ecf0: ecf1 write, ecf2 notify; OAD ffc0: ffc1, ffc2, ffc4), answers every frame written to
 * it (bytes 0-15 through the shared DataCoder transform), keeps its settings, streams a generated ECG
 * at 125 Hz (7 samples a frame, every 56 ms) while a realtime or fast measurement runs, records frames
 * while an offline measurement runs, takes a firmware image block by block, and can drop the link.
 * Its worker threads never touch the main looper.
 */
public class PatchStandIn {
    static final UUID SERVICE = UUID.fromString("0000ecf0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ecf1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ecf2-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    static final UUID OAD_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    static final UUID OAD_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    static final UUID OAD_STATUS = UUID.fromString("f000ffc4-0451-4000-b000-000000000000");

    public static final int FS = 125;
    public static final int SAMPLES_PER_FRAME = 7;
    public static final int FRAME_MS = 1000 * SAMPLES_PER_FRAME / FS;

    // settings the patch keeps
    public final String address;
    public volatile String name;
    public volatile String serial = "FP18A0001234";
    public volatile String model = "FP-H2";
    public volatile String firmware = "V1.0.2";
    public volatile int ecgType = 1;
    public volatile int levelLower = 100;
    public volatile int levelBits = 11;
    public volatile int sampleRate = FS;
    public volatile int filter = 1;
    public volatile int led = 0;
    public volatile int pace = 0;
    public volatile int workMode = 0;
    public volatile int offlineDuration = 0;
    public volatile int battery = 85;
    public volatile int heartRate = 75;
    private volatile long clockOffset;
    private volatile boolean clockSet;
    private volatile boolean poweredOn = true;

    // measurement state
    private volatile boolean streaming;
    private volatile boolean recording;
    private volatile long ecgId;
    private volatile int storedFrames;
    private volatile int framesSent;
    private int frameIndex;
    private int sampleIndex;
    private byte[] signal;

    // firmware update state
    private byte[] image;
    private int imageBlocks;
    private int imageCrc;

    private final Object lock = new Object();
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService link = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> stream;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile BluetoothGattCharacteristic notify;
    private volatile int connections;

    /**
     * Declares the phone's Bluetooth LE feature, turns its adapter on and puts the patch in range; it
     * advertises until a link is up.
     */
    public PatchStandIn(String address) {
        this.address = address;
        this.name = "FitPatch-" + address.replace(":", "").substring(8);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
        worker.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                advertise();
            }
        }, 100, 200, TimeUnit.MILLISECONDS);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnected() {
        BluetoothGatt g = gatt;
        return g != null && shadowOf(g).isConnected();
    }

    /** GATT connections the patch has accepted so far. */
    public int getConnections() {
        return connections;
    }

    public boolean isPoweredOn() {
        return poweredOn;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isRecording() {
        return recording;
    }

    public long getEcgId() {
        return ecgId;
    }

    public int getFramesSent() {
        return framesSent;
    }

    public int getStoredFrames() {
        return storedFrames;
    }

    /** The patch's clock, or null while it was never set. */
    public Date getClock() {
        return clockSet ? new Date(System.currentTimeMillis() + clockOffset) : null;
    }

    /** Offline data recorded earlier, as if a run had been stored. */
    public void storeFrames(int frames) {
        storedFrames += frames;
    }

    /** The patch goes out of range: the link drops and the phone sees it disconnect. */
    public void dropLink() {
        final BluetoothGatt g = gatt;
        stopMeasuring();
        if (g != null)
            link.execute(new Runnable() {
                public void run() {
                    shadowOf(g).notifyDisconnection(address);
                }
            });
    }

    /** The wearer switches the patch off: the link goes, and it neither advertises nor answers any more. */
    public void switchOff() {
        poweredOn = false;
        dropLink();
    }

    public void close() {
        stopMeasuring();
        worker.shutdownNow();
        link.shutdownNow();
    }

    private void advertise() {
        if (!poweredOn || isConnected())
            return;
        try {
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
                cb.onLeScan(device, -55, scanRecord());
        } catch (RuntimeException e) {
            // the phone started or stopped a scan meanwhile; the next advertisement reaches it
        }
    }

    private byte[] scanRecord() {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        byte[] r = new byte[3 + 2 + n.length];
        r[0] = 2;
        r[1] = 0x01;
        r[2] = 0x06;
        r[3] = (byte) (n.length + 1);
        r[4] = 0x09;
        System.arraycopy(n, 0, r, 5, n.length);
        return r;
    }

    private void accept(final BluetoothGatt newGatt) {
        if (!poweredOn)
            return;
        ShadowBluetoothGatt sg = shadowOf(newGatt);
        BluetoothGattService main = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic ntf = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        ntf.addDescriptor(cccd());
        main.addCharacteristic(write);
        main.addCharacteristic(ntf);
        BluetoothGattService oad = new BluetoothGattService(OAD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID u : new UUID[]{OAD_IDENTIFY, OAD_BLOCK, OAD_STATUS}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(cccd());
            oad.addCharacteristic(c);
            sg.allowCharacteristicNotification(c);
        }
        sg.addDiscoverableService(main);
        sg.addDiscoverableService(oad);
        sg.allowCharacteristicNotification(ntf);
        app = sg.getGattCallback();
        sg.setGattCallback(new Relay());
        notify = ntf;
        gatt = newGatt;
        // the phone's connectGatt returns first and registers its listeners; then the link comes up
        link.schedule(new Runnable() {
            public void run() {
                if (gatt == newGatt && poweredOn) {
                    connections++;
                    shadowOf(newGatt).notifyConnection(address);
                }
            }
        }, 100, TimeUnit.MILLISECONDS);
    }

    private static BluetoothGattDescriptor cccd() {
        return new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    }

    /** Sits between the phone's GATT client and its callback, to see each write and answer it. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            if (!shadowOf(g).isConnected())
                return; // out of range: nothing hears the write
            synchronized (lock) {
                byte[] plain = written.clone();
                System.arraycopy(DataCoder.Decode(copy16(written)), 0, plain, 0, 16);
                byte[] reply = answer(plain);
                if (reply != null)
                    send(g, c.getUuid().equals(WRITE) ? notify : c, reply);
            }
        }
    }

    private static byte[] copy16(byte[] b) {
        byte[] r = new byte[16];
        System.arraycopy(b, 0, r, 0, 16);
        return r;
    }

    /** Notifies a fresh 20-byte frame (bytes 0-15 encoded) on c; callers hold the lock. */
    private void send(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] frame) {
        byte[] out = new byte[20];
        System.arraycopy(frame, 0, out, 0, Math.min(20, frame.length));
        System.arraycopy(DataCoder.Encode(copy16(out)), 0, out, 0, 16);
        c.setValue(out);
        app.onCharacteristicChanged(g, c);
    }

    /** FF, n, header, index, command, payload, checksum. */
    static byte[] frame(int header, int index, int command, byte[] payload) {
        byte[] f = new byte[6 + payload.length];
        f[0] = (byte) 0xFF;
        f[1] = (byte) payload.length;
        f[2] = (byte) header;
        f[3] = (byte) index;
        f[4] = (byte) command;
        System.arraycopy(payload, 0, f, 5, payload.length);
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++)
            sum += f[i] & 0xFF;
        f[f.length - 1] = (byte) sum;
        return f;
    }

    /** The reply to one request frame, by header code, response flag and frame type. */
    byte[] answer(byte[] req) {
        int n = req[1] & 0xFF;
        if ((req[0] & 0xFF) != 0xFF || n > 14)
            return null;
        int sum = 0;
        for (int i = 0; i < 5 + n; i++)
            sum += req[i] & 0xFF;
        if ((byte) sum != req[5 + n])
            return null;
        int code = req[2] & 0x3F;
        boolean set = (req[2] & 0x40) != 0;
        int type = req[4] & 0xFF;
        byte[] p = new byte[n];
        System.arraycopy(req, 5, p, 0, n);
        byte[] r;
        if (code == 0x01) {
            r = ecgCommand(type, set, p);
        } else if (code == 0x21) {
            r = systemCommand(type, set, p);
        } else if (code == 0x31) {
            r = type == 0 ? imageHeader(p) : imageBlock(p);
        } else {
            r = new byte[]{0};
        }
        return frame(req[2] | 0x40, req[3], req[4], r);
    }

    private byte[] ecgCommand(int type, boolean set, byte[] p) {
        switch (type) {
            case 0x11: // ECG parameters
                return new byte[]{(byte) ecgType, (byte) (levelLower >> 8), (byte) levelLower, (byte) levelBits,
                        (byte) (sampleRate >> 8), (byte) sampleRate};
            case 0x21: // PACE
                pace = p[0];
                return new byte[]{(byte) pace};
            case 0x22: // high-pass filter
                if (set)
                    filter = p[0];
                return new byte[]{(byte) filter};
            case 0x23: // measuring state, or ECG power with the record id
                if (!set)
                    return new byte[]{(byte) (streaming || recording ? 1 : 0)};
                if (p[0] == 1) {
                    long id = 0;
                    for (int i = 1; i < 9 && i < p.length; i++)
                        id = (id << 8) | (p[i] & 0xFF);
                    ecgId = id;
                    startMeasuring();
                } else {
                    stopMeasuring();
                }
                return new byte[]{p[0]};
            default:
                return new byte[]{0};
        }
    }

    private byte[] systemCommand(int type, boolean set, byte[] p) {
        switch (type) {
            case 0x01:
                return new byte[]{(byte) battery};
            case 0x02:
                return serial.getBytes(StandardCharsets.US_ASCII);
            case 0x03:
                return firmware.getBytes(StandardCharsets.US_ASCII);
            case 0x04: // hardware model, or the work mode to set
                if (!set)
                    return model.getBytes(StandardCharsets.US_ASCII);
                workMode = p[0];
                return new byte[]{(byte) workMode};
            case 0x05:
                offlineDuration = p[0];
                return new byte[]{(byte) offlineDuration};
            case 0x06: {
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(2000 + p[0], p[1] - 1, p[2], p[3], p[4], p[5]);
                clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
                clockSet = true;
                return new byte[]{0};
            }
            case 0x07: {
                int count = storedFrames;
                return new byte[]{(byte) (count >> 24), (byte) (count >> 16), (byte) (count >> 8), (byte) count};
            }
            case 0x08:
                storedFrames = 0;
                return new byte[]{0};
            case 0x09:
                return new byte[]{(byte) workMode};
            case 0x31: // power off: answer, then the link goes
                stopMeasuring();
                poweredOn = false;
                final BluetoothGatt g = gatt;
                link.schedule(new Runnable() {
                    public void run() {
                        if (g != null && shadowOf(g).isConnected())
                            shadowOf(g).notifyDisconnection(address);
                    }
                }, 100, TimeUnit.MILLISECONDS);
                return new byte[]{0};
            case 0x32:
                led = p[0];
                return new byte[]{(byte) led};
            default:
                return new byte[]{0};
        }
    }

    /** OAD header: image id, size in 4-byte words, CRC, type, hardware version (little-endian). */
    private byte[] imageHeader(byte[] p) {
        int words = (p[2] & 0xFF) | (p[3] & 0xFF) << 8;
        imageCrc = (p[4] & 0xFF) | (p[5] & 0xFF) << 8;
        imageBlocks = words / 3;
        image = new byte[imageBlocks * 12];
        return new byte[]{0, 0};
    }

    /** One 12-byte block; the answer asks for the next, or ends with FFFF (taken) or FFFE (bad CRC). */
    private byte[] imageBlock(byte[] p) {
        int block = (p[0] & 0xFF) << 8 | (p[1] & 0xFF);
        if (image == null || block >= imageBlocks)
            return new byte[]{(byte) 0xFF, (byte) 0xFD};
        System.arraycopy(p, 2, image, block * 12, 12);
        int next = block + 1;
        if (next < imageBlocks)
            return new byte[]{(byte) (next >> 8), (byte) next};
        short crc = 0;
        for (int i = 4; i < image.length; i++)
            crc = crc(crc, image[i]);
        crc = crc(crc, (byte) 0);
        crc = crc(crc, (byte) 0);
        if ((crc & 0xFFFF) != imageCrc)
            return new byte[]{(byte) 0xFF, (byte) 0xFE};
        int end = 0;
        while (end < image.length && image[end] >= 0x20 && image[end] < 0x7F)
            end++;
        if (end > 0)
            firmware = new String(image, 0, end, StandardCharsets.US_ASCII);
        image = null;
        return new byte[]{(byte) 0xFF, (byte) 0xFF};
    }

    /** CRC-16 (polynomial 0x1021, data shifted in MSB first) as the image header carries it. */
    private static short crc(short crc, byte data) {
        for (int i = 0; i < 8; i++) {
            boolean top = (crc & 0x8000) != 0;
            crc <<= 1;
            if ((data & 0x80) != 0)
                crc += 1;
            if (top)
                crc ^= 0x1021;
            data <<= 1;
        }
        return crc;
    }

    private void startMeasuring() {
        stopMeasuring();
        if (workMode == 2) {
            recording = true;
        } else {
            streaming = true;
            signal = EcgSignal.toPatchBytes(EcgSignal.generate(FS, heartRate, 48));
            sampleIndex = 0;
        }
        stream = worker.scheduleAtFixedRate(new Runnable() {
            public void run() {
                tick();
            }
        }, FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS);
    }

    private void stopMeasuring() {
        streaming = false;
        recording = false;
        ScheduledFuture<?> s = stream;
        if (s != null)
            s.cancel(false);
        stream = null;
    }

    /** One frame time: a recorded frame offline, else a data frame of 7 samples to the phone. */
    private void tick() {
        synchronized (lock) {
            if (recording) {
                storedFrames++;
                return;
            }
            BluetoothGatt g = gatt;
            if (!streaming || g == null || !shadowOf(g).isConnected())
                return;
            byte[] samples = new byte[SAMPLES_PER_FRAME * 2];
            for (int i = 0; i < SAMPLES_PER_FRAME; i++) {
                samples[2 * i] = signal[2 * sampleIndex];
                samples[2 * i + 1] = signal[2 * sampleIndex + 1];
                sampleIndex = (sampleIndex + 1) % (signal.length / 2);
            }
            frameIndex = (frameIndex + 1) & 0xFF;
            send(g, notify, frame(0x01, frameIndex, 0x01, samples));
            framesSent++;
        }
    }
}
