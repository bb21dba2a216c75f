/*
 * Drives one GATT link to a patch: connect opens the client, and the callback discovers services,
 * binds characteristics by UUID, enables notifications and only then tells connection listeners.
 * Outgoing frames go through a bounded queue drained by a writer thread started in the no-argument
 * constructor; that thread picks a characteristic per frame, passes the first 16 bytes through
 * DataCoder.Encode, writes the frame and, for command or extended frames, waits up to about 3 s
 * for a reply. Incoming notifications are decoded in place and parsed into BleResponse. Each
 * response is matched against the frame in pendingPacket or else passed to data listeners, all on
 * one executor so handlers run in arrival order. The gatt client and the data characteristic are
 * static, so every instance shares them.
 */
package com.obvifen.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.obvifen.service.ble.FitPatchService;
import com.obvifen.utils.EcgEventCodes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.DataCoder;

public class BleDevice
{
    private static final String logTag = FitPatchService.class.getSimpleName();
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("MMddHHmmss");
    public static String startTimeText = timeFormat.format(new Date()); //获取当前时间
    public BluetoothGattCharacteristic ackCharacteristic;
    public BluetoothGattCharacteristic statusCharacteristic;
    public BluetoothGattCharacteristic cmdCharacteristic;
    /**
     * Holds at most 20 frames; enqueue blocks the caller while it is full until the writer thread
     * takes one.
     */
    private final BlockingQueue<BaseFrame> writeQueue = new ArrayBlockingQueue<>(20);
    private final List<EventCallback<BleResponse>> dataListeners = new LinkedList<EventCallback<BleResponse>>();
    private final List<BleCallback<byte[]>> resultCallbacks = new LinkedList<BleCallback<byte[]>>();
    private final List<ConnectionListener> connectionListeners = new LinkedList<ConnectionListener>();
    private BluetoothDevice device;
    private Context context;

    /**
     * Static, like gatt: set by whichever instance last bound services, and used by every
     * instance's writer for frames that are neither command nor ack frames.
     */
    protected static BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Set only by the two-argument constructor; onReadRemoteRssi passes new readings to listeners
     * without storing them here.
     */
    public int rssi=0;

    /**
     * One client for the whole process: connect and reconnect on any instance close the open
     * client before opening their own.
     */
    private static BluetoothGatt gatt = null;
    /**
     * autoReconnect is the caller's choice in connect, while shouldReconnect is set by connect and
     * cleared by disconnect; both must be true for the disconnect callback to reopen the link.
     */
    private boolean autoReconnect = true;
    private boolean shouldReconnect = true;
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        // One thread runs every handler and listener call made from onCharacteristicChanged, so
        // they run in notification order and off the Bluetooth callback thread.
        private final ExecutorService executor = Executors.newSingleThreadExecutor();


        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                Log.e(logTag, "onConnectionStateChangesuccess");
                // Listeners hear onConnected only after discovery and bindCharacteristics succeed
                // in onServicesDiscovered, not at link-up.
                gatt.discoverServices();
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                Log.e(logTag, "onConnectionStateChangefail");
                // The closed client is not reused; the reconnect below opens a new one.
                gatt.close();
                // Each listener call is wrapped so that one failing listener does not stop the
                // others or the reconnect.
                for (final ConnectionListener listener : connectionListeners)
                {
                    try
                    {
                        listener.onDisconnected();
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
                }
                // Once the listeners are told, the link is reopened once. The 1 s sleep blocks
                // the callback thread.
                try
                {
                    if (autoReconnect && shouldReconnect)
                    {
                        Log.e(logTag, "    reconnect   !!");
                        Thread.sleep(1000);
                        reconnect(context);
                    }
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }


        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // A failed discovery is only logged; the link stays up with nothing bound, and no
            // listener is told.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // Reads the static field, the most recently opened client, not the gatt argument.
                // If no notify characteristic is found, disconnect() also clears shouldReconnect,
                // so no reconnect follows.
                if (bindCharacteristics(BleDevice.gatt.getServices()))
                {
                    // Enabling the notify characteristic here is what lets replies and stream data
                    // reach onCharacteristicChanged.
                    setNotification(notifyCharacteristic, true);
                    Log.e(logTag, "onServicesDiscovered");
                    for (final ConnectionListener listener : connectionListeners)
                    {
                        try
                        {
                            listener.onConnected();
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else
                    disconnect();
            }
            else
                Log.e(logTag, "onServicesDiscovered received: " + status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            Log.e(logTag, "onReadRemoteRssi received: rssi"+ rssi+"   status:"+status);
            for (final ConnectionListener listener : connectionListeners)
            {
                try
                {
                    listener.onRssiRead(rssi,status);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
        }


        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // Only writes to the data characteristic reach result callbacks; any status other than
            // GATT_SUCCESS and GATT_FAILURE is reported to no one.
            if ((BluetoothGatt.GATT_SUCCESS == status) && BleAction.dataUuid.equals(characteristic.getUuid()))
            {
                for (final BleCallback<byte[]> callback : resultCallbacks)
                {
                    try
                    {
                        Log.e(logTag, "onCharacteristicWrite GATT_SUCCESS" + status);
                        callback.onSuccess(new byte[0]);
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else if ((BluetoothGatt.GATT_FAILURE == status) && BleAction.dataUuid.equals(characteristic.getUuid()))
            {
                for (final BleCallback<byte[]> callback : resultCallbacks)
                {
                    try
                    {
                        callback.onFailure(new Exception(characteristic.toString()));
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
        {
            byte[] data = characteristic.getValue();
            // The value is decoded in place before parsing, so the array must hold at least 16
            // bytes or the copy throws.
            decodeResponse(data);
            final BleDevice.BleResponse response = new BleResponse(data);
            // Three routes: type 0x31 replies settle pendingPacket through activeRequest's
            // handler; other replies whose command equals the pending frame's frame type settle
            // that frame's own handler; anything else is stream data for the data listeners.
            if (response.getType() == 0x31)
            {
                final BaseFrame sent = pendingPacket;
                // A type 0x31 reply with command 0 makes the frame just sent the active request,
                // whose handler then receives this reply and any later type 0x31 replies.
                if (response.getCommand() == 0)
                    activeRequest = pendingPacket;
                // A reply succeeds only if it parsed and echoes the sequence number of the frame
                // sent; with no frame sent it fails.
                if (response.isValid() && sent != null && (response.getIndex() == sent.getSequence()))
                {
                    if (activeRequest != null)
                        executor.execute(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    activeRequest.handler.onSuccess(response);
                                }
                                catch (Throwable e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                }
                else if (activeRequest != null)
                    executor.execute(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                activeRequest.handler.onFailure(new Exception("Invalid data." + response.toString()));
                            }
                            catch (Throwable e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });

                // Clearing pendingPacket ends the writer thread's wait loop in processQueue; it is
                // cleared whether or not the reply matched.
                pendingPacket = null;
            }

            else if (pendingPacket != null && response.getCommand() == pendingPacket.getFrameType())
            {
                final BaseFrame sent = pendingPacket;
                if (response.isValid() && (response.getIndex() == sent.getSequence()))
                {
                    if (sent.handler != null)
                        executor.execute(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    sent.handler.onSuccess(response);
                                }
                                catch (Throwable e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });

                }
                else if (sent.handler != null)
                    executor.execute(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                sent.handler.onFailure(new Exception("Invalid data." + response.toString()));
                            }
                            catch (Throwable e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                pendingPacket = null;
            }
            else
            {
                if (response.isValid())
                {
                    dataCounter++;

                    // Each listener receives the characteristic's UUID string with each parsed
                    // response, in arrival order.
                    executor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (EventCallback<BleResponse> listener : dataListeners)
                            {
                                try
                                {
                                    dataCounter++;
                                    if (response.getIndex() >= 10 && response.getIndex() <= 14 && dataCounter % 4 == 0)
                                    {
                                    }
                                    listener.onData(characteristic.getUuid().toString(), response);
                                }

                                catch (Throwable e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
                else
                {
                    // An invalid parse is logged and reported to every data listener through
                    // onError; pendingPacket is left as it is.
                    Log.e(logTag, "Read Data Error : " + String.valueOf(response.getIndex()));
                    executor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (EventCallback<BleResponse> listener : dataListeners)
                            {
                                try
                                {
                                    listener.onError(new Exception("Invalid data." + response.toString()));
                                }
                                catch (Throwable e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }

            }
        }
    };
    protected int timeoutMs = 1000;
    private int dataCounter = 0;

    public BluetoothDevice getDevice()
    {
        return this.device;
    }

    protected void setDevice(BluetoothDevice device)
    {
        this.device = device;
    }

    /**
     * Blocks while 20 frames are waiting; an interrupt during that wait is thrown on to the
     * caller.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void enqueue(BaseFrame frame) throws InterruptedException
    {
        writeQueue.put(frame);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void send(BaseFrame frame, BleCallback<BleResponse> handler)
    {
        // The handler is attached before queuing because the writer thread and the notification
        // callback both read it from the frame; if the wait is interrupted, the handler gets
        // onFailure at once.
        frame.handler = handler;
        try
        {
            enqueue(frame);
        }
        catch (InterruptedException e)
        {
            handler.onFailure(e);
        }
    }


    private StringBuffer logBuffer = new StringBuffer();

    private void processQueue()
    {
        // Runs for the life of the writer thread, and each frame is handled to the end, reply wait
        // included, before the next is taken.
        while (true)
        {
            BaseFrame frame = null;
            try
            {
                frame = writeQueue.take();

            }
            catch (InterruptedException e)
            {
                if (frame != null && frame.handler != null)
                    frame.handler.onFailure(e);
            }
            BluetoothGattCharacteristic writeCharacteristic = null;
            // Frame type 0 with header 0x31 goes to the cmd characteristic, frame type 1 with
            // header 0x31 to the ack characteristic, and every other frame to the data
            // characteristic.
            if (frame.getFrameType() == 0x00 && frame.getHeaderCode() == 0x31) // 命令帧
            {
                writeCharacteristic = cmdCharacteristic;
            }
            else if (frame.getFrameType() == 0x01 && frame.getHeaderCode() == 0x31)// Ack帧
            {
                writeCharacteristic = ackCharacteristic;
            }
            else
            {
                writeCharacteristic = dataCharacteristic;
            }
            // With no client or no bound characteristic, the frame is dropped and its handler, if
            // any, is told at once.
            if (gatt != null && writeCharacteristic != null)
            {
                try
                {
                    // Command frames and extended frames are the ones that wait for a reply;
                    // setting pendingPacket before the write lets onCharacteristicChanged match
                    // even a fast reply.
                    if (frame.getFrameType() == 0x00 && frame.getHeaderCode() == 0x31) //命令帧
                        pendingPacket = frame;
                    if (frame.isExtended())
                        pendingPacket = frame;
                    byte[] bytes = frame.buildFrame();
                    Log.e(logTag, "write to device>>>>  " + EcgEventCodes.bytesToHex(bytes));
                    // Only the first 16 bytes go through DataCoder.Encode and are copied back;
                    // later bytes are sent as built, and the frame must be at least 16 bytes long.
                    byte[] missBytes = new byte[16];
                    System.arraycopy(bytes, 0, missBytes, 0, 16);
                    System.arraycopy(DataCoder.Encode(missBytes), 0, bytes, 0, 16);
                    writeCharacteristic.setValue(bytes);
                    gatt.writeCharacteristic(writeCharacteristic);
                    // Polls every 3 ms up to 1000 times, so a reply is awaited for about 3 s at
                    // most; a frame that set no pendingPacket goes on at once.
                    for (int i = 0; i < 1000; i++)
                    {
                        if (pendingPacket == null)
                            break;
                        Thread.sleep(3);
                    }
                    // Still pending means no reply came in time; the frame is cleared so that a
                    // late reply is not matched to it, and its handler gets a Timeout failure.
                    if (pendingPacket != null)
                    {
                        frame = pendingPacket;
                        pendingPacket = null;
                        if (frame.handler != null)
                            try
                            {
                                frame.handler.onFailure(new Exception("Timeout"));
                            }
                            catch (Throwable e)
                            {
                                e.printStackTrace();
                            }
                    }
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                Log.w(logTag, "bluetoothGatt == null");
                if (frame.handler != null)
                    frame.handler.onFailure(new Exception("bluetoothGatt == null"));
            }
        }

    }

    public void addDataListener(EventCallback<BleResponse> listener)
    {
        synchronized (dataListeners)
        {
            dataListeners.add(listener);
        }
    }

    public void removeDataListener(EventCallback<BleResponse> listener)
    {
        synchronized (dataListeners)
        {
            dataListeners.remove(listener);
        }
    }


    public void addConnectionListener(ConnectionListener<BleDevice> listener)
    {
        synchronized (connectionListeners)
        {
            connectionListeners.add(listener);
        }
    }


    public void removeConnectionListener(ConnectionListener<BleDevice> listener)
    {
        synchronized (connectionListeners)
        {
            connectionListeners.remove(listener);
        }
    }

    /**
     * Starts the writer thread that drains writeQueue; nothing in the class stops it.
     */
    public BleDevice()
    {
        Executors.newSingleThreadExecutor().execute(new Runnable()
        {
            public void run()
            {
                processQueue();
            }
        });
    }

    /**
     * Sets only the device and signal strength; no writer thread is started, so frames queued on
     * an instance built this way are never written.
     */
    public  BleDevice (BluetoothDevice device, int rssi)
    {
        this.device = device;
        this.rssi=rssi;
    }

    /**
     * Closes any open client first, then opens a direct connection (autoConnect false) with this
     * instance's callback; it also sets shouldReconnect again, undoing an earlier disconnect.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void connect(Context context, boolean autoReconnect)
    {
        if (gatt != null)
        {
            gatt.close();
            gatt = null;
        }
        this.autoReconnect = autoReconnect;
        this.context = context;
        shouldReconnect = true;
        gatt = device.connectGatt(context, false, gattCallback);

    }
    /**
     * Like connect, but autoReconnect and shouldReconnect stay as they are; the disconnect
     * callback calls it with the context saved by connect.
     */
    private void reconnect(Context context)
    {
        if (gatt != null)
        {
            gatt.close();
            gatt = null;
        }
        Log.e(logTag, "    reconnect   111111111");
        gatt = device.connectGatt(context, false, gattCallback);
        Log.e(logTag, "    reconnect   222222222");
    }
    public String getDeviceName()
    {
        return this.device.getName();
    }

    public String getDeviceAddress()
    {
        return this.device.getAddress();
    }

    /**
     * Turns on local delivery and then writes the descriptor on the device, and both steps are
     * needed for notifications to arrive. The characteristic must carry the 0x2902 descriptor, or
     * descriptor is null and setValue throws; with no client, it only logs.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enable)
    {
        if (gatt == null)
        {
            Log.e(logTag, "BluetoothAdapter not initialized");
            return;
        }

        gatt.setCharacteristicNotification(characteristic, enable);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleAction.clientConfigUuidText));
        if (enable)
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        else
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);

    }

    /**
     * Clears shouldReconnect first so the disconnect callback does not reopen the link, then
     * closes the client and drops all listeners, callbacks and queued frames; listeners must be
     * added again after a later connect.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void disconnect()
    {
        shouldReconnect = false;
        if (gatt == null)
        {
            Log.w(logTag, "BluetoothAdapter not initialized");
            return;
        }

        gatt.disconnect();
        gatt.close();
        dataListeners.clear();
        resultCallbacks.clear();
        connectionListeners.clear();
        writeQueue.clear();
        gatt = null;
    }

    /**
     * Only asks the shared client to disconnect, leaving it open and shouldReconnect set, so the
     * disconnect callback closes it and reconnects if autoReconnect is on.
     */
    public static void disconnectNow()
    {
        if (gatt != null)
            gatt.disconnect();
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected boolean bindCharacteristics(List<BluetoothGattService> gattServices)
    {
        // Returns true once a notify characteristic is found; the data, cmd, ack and status
        // characteristics may still be null.
        if (gattServices == null) return false;
        boolean result = false;
        for (BluetoothGattService service : gattServices)
        {
            String uuid = service.getUuid().toString();
            String name = BleAction.lookupName(uuid, null);
            // Services are filtered through the uuidNames table, and the characteristics of
            // unnamed services are never examined.
            if (name == null) continue;
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
            {
                if (characteristic.getUuid().equals(BleAction.dataUuid))
                {
                    dataCharacteristic = characteristic;
                    result = true;
                }
                else if (characteristic.getUuid().toString().equals(BleAction.oadImgIdentifyUuid))
                {
                    cmdCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().toString().equals(BleAction.oadImgBlockUuid))
                {
                    ackCharacteristic = characteristic;
                }
                else if (characteristic.getUuid().toString().equals(BleAction.oadImgStatusUuid))
                {
                    statusCharacteristic = characteristic;
                }
                // Any other characteristic with the notify property, alone or with others, is the
                // notify characteristic. The last match wins.
                else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                {
                    result = true;
                    notifyCharacteristic = characteristic;
                }
            }
        }
        return result && notifyCharacteristic != null;
    }

    /**
     * onConnected follows discovery and binding, onDisconnected fires on each link loss before any
     * reconnect, and onRssiRead passes on the values from the RSSI callback.
     */
    public interface ConnectionListener<T>
    {
        void onConnected();

        void onDisconnected();

        void onRssiRead(int rssi, int status);
    }

    /**
     * One parsed notification. Byte 0 must be 0xFF and byte 1 is the payload length L; byte 2
     * holds two flag bits and a 6-bit type, byte 3 the index and byte 4 the command. Bytes 5 to
     * 4+L are the payload and byte 5+L the checksum. Any failed check leaves valid false and the
     * other fields at their defaults.
     */
    public static class BleResponse
    {
        private boolean flagHigh;
        private boolean flagLow;
        private byte type;
        private byte command;
        private Byte index = 0;
        private byte dataLength;
        private byte[] payload;
        private boolean valid = false;
        private final static byte[] template =
                new byte[]
                        {(byte) 0xFF,
                                (byte) 0x0E,
                                (byte) 0x01,
                                (byte) 0x00,
                                (byte) 0x01,
                                (byte) 0x80,
                                (byte) 0x00,
                                (byte) 0x80,
                                (byte) 0x00,
                                (byte) 0x80,
                                (byte) 0x00,
                                (byte) 0x80,
                                (byte) 0x00,
                                (byte) 0x80,
                                (byte) 0x00,
                                (byte) 0x80,
                                (byte) 0x00,
                                (byte) 0x80,
                                (byte) 0x00,
                                (byte) 0x8F
                        };
        /**
         * Set by DataPackQueue.addPacket on arrival and compared with timeoutB there to drop stale
         * packets.
         */
        protected long timestamp;
        protected static byte headerByte = (byte) 0xFE;
        private int rawLength;

        public byte getCommand()
        {
            return command;
        }

        public byte getType()
        {
            return type;
        }

        public byte getIndex()
        {
            return index;
        }

        public byte[] getPayload()
        {
            return payload;
        }

        public boolean isValid()
        {
            return valid;
        }

        /**
         * Parses the fixed template as if it had arrived, then overwrites index; DataPackQueue
         * uses it to fill the slot of a packet that never came.
         */
        public static BleResponse create(byte index)
        {
            BleResponse response = new BleResponse(template);
            response.index = index;
            return response;
        }

        private BleResponse(byte[] data)
        {
            rawLength = data.length;
            // Under 5 bytes there is no header to read.
            if (rawLength < 5)
                return;
            dataLength = data[1];
            if ((data[0] & 0xFF) != 0xFF)
                return;
            // The checksum sits at index L+5, so the array needs at least L+6 bytes; a negative L,
            // from a length byte of 0x80 or above, is rejected.
            if (dataLength < 0 || dataLength + 5 >= rawLength)
                return;
            // The checksum is the byte-wrapped sum of bytes 0 to L+4. Example: with L = 1, the
            // bytes FF 01 02 05 03 09 sum to 0x113, which wraps to 0x13, so the seventh byte must
            // be 0x13.
            byte checksum = 0;
            for (int i = 0; i < dataLength + 5; i++)
                checksum += data[i] & 0xFF;
            if (checksum != data[dataLength + 5])
                return;
            if ((data[2] & (byte) 0x80) != 0)
                flagHigh = true;
            if ((data[2] & (byte) 0x40) != 0)
                flagLow = true;
            // Example: a byte 2 of 0xC5 sets both flags and gives type 5.
            type = (byte) (data[2] & 0x3F);
            index = (byte) (data[3] & 0xFF);
            command = (byte) (data[4] & 0xFF);
            // With L = 0, payload stays null rather than empty.
            if (dataLength != 0)
            {
                byte[] payload = new byte[dataLength];
                System.arraycopy(data, 5, payload, 0, dataLength);
                this.payload = payload;
            }
            valid = true;
        }
    }

    public interface BleCallback<T>
    {
        void onSuccess(T result);

        void onFailure(Throwable error);
    }

    public interface EventCallback<T>
    {
        void onData(String uuid, T result);

        void onError(Throwable error);
    }

    /**
     * Runs the first 16 bytes through DataCoder.Decode and writes the result over them in place,
     * the same span that processQueue encodes on the way out; data shorter than 16 bytes makes the
     * copy throw.
     */
    private void decodeResponse(byte[] data)
    {
        //解密前16字节
        byte[] missBytes = new byte[16];
        System.arraycopy(data, 0, missBytes, 0, 16);
        System.arraycopy(DataCoder.Decode(missBytes), 0, data, 0, 16);
    }

    /**
     * Frame awaiting a reply: set by the writer thread and cleared by onCharacteristicChanged or
     * by the writer's timeout.
     */
    private BaseFrame pendingPacket;
    /**
     * Taken from pendingPacket when a type 0x31 reply with command 0 arrives; no code clears it
     * afterwards.
     */
    private BaseFrame activeRequest = null;
}
