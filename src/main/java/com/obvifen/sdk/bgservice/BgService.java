/*
 * Abstract Android service base that links a Bluetooth device's data stream to a message server
 * and to chunked upload. Device responses arrive in eventCallback, and data packets whose type
 * matches getDeviceType go into dataPackQueue. The queue's callback decodes them through the
 * subclass's decodeFrames for StreamCallback listeners via streamDispatcher, and always feeds the
 * raw payload to httpUploader. Each chunk the uploader reports reaches packCompleteListener, which
 * sends it over messageClient when connected and stores a DBRecord marked with the outcome.
 * messageCallback sets and clears connected, fans server messages out to DataListeners and retries
 * after a failure; until connectServer runs, messageClient is null and every chunk is stored as
 * not uploaded.
 */
package com.obvifen.sdk.bgservice;

import android.app.Service;
import android.content.Context;
import android.util.Log;

import com.obvifen.localdb.action.RecordDaoOpe;
import com.obvifen.localdb.model.DBRecord;
import com.obvifen.sdk.ble.BleAction;
import com.obvifen.sdk.ble.BleDevice;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.sdk.ble.DataPackQueue;
import com.obvifen.sdk.ble.StreamDispatcher;
import com.obvifen.sdk.http.ChunkUploader;
import com.obvifen.utils.ByteArrayReader;
import com.obvifen.utils.EcgEventCodes;
import com.stream.EcgMessageClient;
import com.stream.MessageClient;
import com.stream.WebCommand;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public abstract class BgService<T> extends Service {

    /**
     * Compared with the type of each device response to recognise this device's data packets.
     */
    public abstract int getDeviceType();

    /**
     * Receives server traffic from messageCallback; onDisconnect fires only from onFailure, not
     * from onClose.
     */
    public interface DataListener<T> {
        void onData(T data);

        void onDisconnect();
    }

    /**
     * Receives decoded samples in batches from streamDispatcher, and connectionLoss when
     * dataPackQueue reports a timeout.
     */
    public interface StreamCallback<T> {
        void onStreamData(T[] data);

        void connectionLoss();
    }

    // basic properties
    protected boolean connected = false;
    protected int sequence = 0;
    private String serverHost;
    /**
     * connectServer saves sessionId and clientKey together with serverHost; reconnect reuses only
     * serverHost.
     */
    private UUID sessionId;
    private String clientKey;

    protected final List<BgService.StreamCallback<T>> streamCallbacks = new LinkedList<>();
    /**
     * Held as raw DataListener, so onData receives a WebDataPack from the binary message path and
     * a String from the text path; implementations must accept both.
     */
    protected final List<BgService.DataListener> dataListeners = new LinkedList<>();
    protected EcgMessageClient messageClient;
    protected BleManager bleManager;
    protected BleDevice bleDevice;

    /**
     * connectServer and reconnect both pass this callback. In this class it is the only writer of
     * connected, which onChunk reads to choose between sending a chunk and storing it locally.
     */
    private MessageClient.MessageCallback messageCallback = new MessageClient.MessageCallback() {

        @Override
        public void    onSuccess() {
            connected = true;
            Log.e("BgService", "连接MQ服务器成功！");
        }

        @Override
        public void onMessage(WebCommand.WebDataPack webDataPack) {
            Log.e("BgService ", EcgEventCodes.bytesToHex(webDataPack.getData()));
            for (BgService.DataListener listener : dataListeners) {
                // Each listener call is guarded, so an exception in one listener does not stop
                // delivery to the rest.
                try {
                    listener.onData(webDataPack);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        @Override
        public void onMessage(String message) {
            Log.e("BgService onMessage String ", message);
            for (BgService.DataListener listener : dataListeners) {
                try {
                    listener.onData(message);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            Log.e("BgService", "连接MQ服务器失败！  " + throwable.toString());
            connected = false;
            // reconnect sleeps one second on this callback's thread before connecting again, so
            // listeners hear of the disconnect only after that retry has started.
            reconnect();
            for (BgService.DataListener listener: dataListeners) {
                try {
                    listener.onDisconnect();
                } catch (Throwable t) {
                t.printStackTrace();
                }
            }
        }

        @Override
        public void onClose(int code, String reason) {
           Log.e("BgService", "CloseMQ服务器！");
           // A close clears connected but, unlike onFailure, neither reconnects nor notifies
           // listeners.
           connected = false;
        }
    };

    /**
     * Creates a fresh client from the subclass on each call and keeps the connection settings for
     * reconnect.
     */
    protected void connectServer(String serverHost, UUID sessionId, String clientKey) {
        messageClient = createMessageClient();
        this.serverHost = serverHost;
        this.sessionId = sessionId;
        this.clientKey = clientKey;
        messageClient.connect(serverHost, messageCallback);
    }

    protected void reconnect() {
        Log.e("BgService", "重新。。连接MQ服务器。。。。。。。");
        // If connectServer was never called there is no client, and nothing happens.
        if (messageClient != null) {
            try {
                Thread.sleep(1000);
                messageClient.connect(serverHost, messageCallback);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only RESPONSE events are handled; other events, and responses matching neither branch, are
     * dropped.
     */
    protected BleDevice.EventCallback<BleDevice.BleResponse> eventCallback = new BleDevice.EventCallback<BleDevice.BleResponse>() {

        @Override
        public void onData(String name, BleDevice.BleResponse value) {
            if (BleAction.RESPONSE.toString().equals(name)) {
                if (value.getType() == getDeviceType() && value.getCommand() == 1) { //数据包指令 回调
                    // Packets that arrive while the queue is inactive are discarded, not buffered.
                    if (dataPackQueue.isActive()) {
                        dataPackQueue.addPacket(value);
                    }
                } else if (value.getType() == (97 & 0x3F) && value.getCommand() == 33) {
                    Log.e("BgService", "紧急事件标记！");
                    sendCommand(1, null);
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
        }

    };

    /**
     * A Service is itself a Context; the database inserts in onChunk use it.
     */
    protected Context context = this;

    public abstract EcgMessageClient createMessageClient();
    /**
     * This is called during field initialisation, before any subclass fields are set. An override
     * must not read subclass state. The same applies to getUploadBatchSize and getSampleRate.
     */
    protected int getSamplesPerPacket() {
        return 7;
    }

    protected int getUploadBatchSize() {
        return 250;
    }

    /**
     * Declared above httpUploader because instance fields initialise in source order; placed below
     * it, the uploader would be built with null listeners. The same holds for uploadListener.
     */
    protected ChunkUploader.ChunkListener packCompleteListener = new ChunkUploader.ChunkListener() {
        @Override
        public void onChunk(String sessionId, long userId, long ecgId, int offset, byte[] data) {
            Log.e("packComplete4Send", "-- " + userId + "  " + offset + "  " + connected);
            final DBRecord record = new DBRecord();
            record.setUserId(userId);
            record.setEcgId(ecgId);
            record.setInitOffset(offset);
            // Worked example: offset 3 gives 3 * 125 * 8 = 3000. The product is an int, so offsets
            // above 2,147,483 overflow.
            record.setUploadTime(offset * 125 * 8); //上传时间=节点*125*8

            // A chunk that cannot be sent is stored with uploaded false.
            if (messageClient == null || !connected) {
                record.setUploaded(false);
                RecordDaoOpe.insertData(context, record);
            } else try {
                // The record is inserted once the outcome is known. It is stored with true on
                // onSuccess, and with false on onFailure or when the call itself throws;
                // onSuccessString and onClose insert nothing.
                messageClient.sendEcgDataPack(ecgId, offset, data, new WebCommand.Callback<WebCommand.WebDataPack>() {

                    @Override
                    public void onSuccess(WebCommand.WebDataPack webDataPack) {
                        Log.e("sendEcgDataPack sendSuccess ", offset + "  --  "    + connected);
                        record.setUploaded(true);
                        RecordDaoOpe.insertData(context, record);
                    }

                    @Override
                    public void onSuccessString(String recData) {
                    }
                    @Override
                    public void onFailure(Throwable throwable) {
                        Log.e("sendEcgDataPack sendFailure ", throwable.toString() + "   " + offset + "  --  "  + connected);
                        record.setUploaded(false);
                        RecordDaoOpe.insertData(context, record);
                    }

                    @Override
                    public void onClose(int code, String reason) {
                        Log.e("sendEcgDataPack onClose ", reason + " -- " + connected);
                    }
                });
            } catch (Exception e) {
                record.setUploaded(false);
                RecordDaoOpe.insertData(context, record);
            }
        }
    };

    protected ChunkUploader.ChunkMarker uploadListener = new ChunkUploader.ChunkMarker() {
    };

    protected ChunkUploader httpUploader = new ChunkUploader(getUploadBatchSize(), packCompleteListener, uploadListener);

    /**
     * Must stay above dataPackQueue for the same source-order reason as packCompleteListener.
     */
    private final DataPackQueue.QueueCallback queueCallback = new DataPackQueue.QueueCallback() {
        @Override
        public void onPacket(BleDevice.BleResponse blePack) {
            ByteArrayReader reader = new ByteArrayReader(blePack.getPayload());
            byte[] packet = reader.readBytes(0, reader.length());
            // Frames are decoded only while some StreamCallback is registered, but the raw payload
            // is uploaded in every case.
            if (streamCallbacks.size() > 0) {
                List<Object> pack = decodeFrames(packet);
                for (Object frame : pack){
                    // Unchecked cast: decodeFrames must return objects of type T, or the failure
                    // surfaces only where a listener uses them.
                    streamDispatcher.offer((T) frame);
                }
            }
            httpUploader.write(blePack.getPayload());
        }

        @Override
        public void onTimeout() {
            Log.e(" BgService   DataPack Queue", "onConnectionLoss <<<<<<<< ");
            // Takes the same lock as addStreamCallback and removeStreamCallback, and each
            // callback's exception is caught separately.
            synchronized (streamCallbacks) {
                for (BgService.StreamCallback<T> callback : streamCallbacks) {
                    try {
                        callback.connectionLoss();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
    };

    protected DataPackQueue dataPackQueue = new DataPackQueue(queueCallback, getSampleRate(), getSamplesPerPacket());

    protected int getSampleRate() {
        return 125;
    }

    private StreamDispatcher<T> streamDispatcher = new StreamDispatcher<>(getSampleRate(), new StreamDispatcher.DispatchCallback<T>() {
        @Override
        public void onBatch(T[] samples) {
            // Unlike onTimeout, these calls are not wrapped in try/catch. An exception stops the
            // remaining callbacks for that batch and propagates to the dispatcher.
            synchronized (streamCallbacks) {
                for (BgService.StreamCallback<T> cb : streamCallbacks) {
                    cb.onStreamData(samples);
                }
            }
        }
    });

    /**
     * The packet queue's send loop and the dispatcher's timer run for the service's life.
     */
    @Override
    public void onDestroy() {
        dataPackQueue.shutdown();
        streamDispatcher.cancel();
        super.onDestroy();
    }

    /**
     * Empty in this class, so eventCallback's call with type 1 and a null callback acts only in a
     * subclass that overrides it.
     */
    public void sendCommand(int commandType, final WebCommand.Callback<WebCommand.WebDataPack> callback) { }

    /**
     * Splits one packet payload into frames; it is called only while stream callbacks exist, and
     * each element is cast to T.
     */
    public abstract List<Object> decodeFrames(byte[] packet);

    public void addStreamCallback(BgService.StreamCallback<T> streamCallback) {
        // Adding, removing and dispatching lock on the list itself.
        synchronized (streamCallbacks) {
            streamCallbacks.add(streamCallback);
        }
    }

    public void removeStreamCallback(BgService.StreamCallback<T> streamCallback) {
        synchronized (streamCallbacks) {
            streamCallbacks.remove(streamCallback);
        }
    }


    public static boolean verbose = false;
}
