/*
 * Keeps one OkHttp WebSocket to a server and sends binary commands through a bounded queue drained
 * by a single sender thread. That thread waits for the link, writes each command and, for commands
 * that need an ack, resends until the reply arrives or the retries run out. The sender and the
 * socket listener share currentCmd: the sender sets it to the command in flight and the listener
 * clears it when the matching ack frame comes in, which ends the sender's wait. isConnected is set
 * by the listener, and by the sender after repeated timeouts; it decides whether the sender waits
 * and reconnects. Ack and binary-message callbacks run on a second single thread, while open, text
 * and close callbacks run on the socket's own thread.
 */
package com.stream;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.stream.WebCommand.WebDataPack;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class MessageClient {
    /**
     * Extra sends after the first for a command that needs an ack, so by default such a command is
     * written at most twice.
     */
    public static final int CMD_RETRY_TIMES_DEFAULT = 1;
    private int retryTimes = CMD_RETRY_TIMES_DEFAULT;

    /**
     * Runs the send loop until close, so every command is written from this one thread, in queue
     * order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Runs ack and binary-message callbacks one at a time, in arrival order, off the socket
     * listener's thread; close does not shut it down.
     */
    private final ExecutorService executorCB = Executors.newSingleThreadExecutor();
    /**
     * Holds up to 200 waiting commands; sendData uses add, which throws IllegalStateException when
     * the queue is full instead of blocking the caller.
     */
    private final BlockingQueue<WebCommand> cmdQueue = new ArrayBlockingQueue<>(200);

    public interface MessageCallback<T> {
        void onSuccess();
        void onMessage(String recData);
        void onMessage(WebDataPack recData);
        void onFailure(Throwable t);
        void onClose(int code, String reason);
    }

    private WebSocket webSocket;
    /**
     * The command the sender is handling. It is set when taken from the queue, and cleared by the
     * ack handler or after a timeout when the command has a callback. It is volatile because the
     * listener thread reads and writes it too.
     */
    private volatile WebCommand currentCmd;
    /**
     * Full URL with its query string, kept so the sender can reconnect; it stays null until
     * connect is called, which keeps the sender from reconnecting before then.
     */
    private String connectUrl;
    private MessageCallback connectCb;

    public volatile boolean isConnected = false;

    /**
     * Ack timeouts counted across commands; the fourth marks the link down and starts the count
     * again, and a success does not lower it.
     */
    private int timeoutCount = 0;

    protected UUID token;
    private String clientId;

    public MessageClient(UUID token, String clientId) {
        this.token = token;
        this.clientId = clientId;
        // The sender starts here and blocks on the queue, so commands can be queued before
        // connect.
        startSendTask();
    }

    public void close(){
        // Interrupts the send loop, which fails what is still queued and ends.
        executor.shutdownNow();
        // Needs a prior connect, since webSocket is null until connect runs.
        webSocket.close(1000, "Disconnect");
        webSocket = null;
        isConnected = false;
    }

    public void connect(String connectUrl, MessageCallback connectCb) {
        // A base URL u becomes u?username=<clientId>&token=<token as UUID text>, with both values
        // appended as they are.
        this.connectUrl = connectUrl + "?username="+clientId + "&token="+ token.toString();
        this.connectCb = connectCb;
        connect(this.connectCb);
    }

    /**
     * Builds a fresh OkHttpClient and socket on every call, closing any previous socket first with
     * code 1008. The listener keeps the cb passed here, which is connectCb both for the public
     * call and for the sender's reconnects.
     */
    private void connect(MessageCallback cb){
        if(webSocket != null){
            try {
                webSocket.close(1008,"");
            }catch (Throwable t){
                // the old socket may already be gone
            }
        }
        OkHttpClient client;
        Request request;

        request = new Request.Builder().url(connectUrl).build();

        // Reads and writes time out after 6 seconds, the opening handshake after 60.
        client =  new OkHttpClient.Builder()
                .readTimeout(6, TimeUnit.SECONDS)
                .writeTimeout(6, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();


        webSocket = client.newWebSocket(request, new WebSocketListener() {

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                // Setting this releases the sender's wait loop, which then writes the command it
                // holds.
                isConnected = true;
                if(cb != null){
                    try {
                        cb.onSuccess();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onMessage(final WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                // Text frames are not parsed and reach the callback directly on the listener's
                // thread, unlike binary frames.
                if(cb != null){
                    try {
                        cb.onMessage(text);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                // The first three bytes are the header (ack flag, pack index, command type); the
                // rest is the payload.
                final WebDataPack packData = new WebDataPack(bytes.toByteArray());

                // An ack frame is the reply to the command in flight when its pack index is that of
                // the command's last send; a late ack of an earlier send is dropped. Clearing
                // currentCmd is what ends the sender's wait loop.
                if(packData.isAck()) {
                    // Read once into a local, so the sender changing currentCmd cannot split the
                    // check from the use below.
                    final WebCommand theCmd = currentCmd;
                    if (theCmd == null || packData.getPackIndex() != theCmd.getPackIndex()) {
                        return;
                    }
                    currentCmd = null;
                    if (theCmd.cb != null) {
                        executorCB.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    theCmd.cb.onSuccess(packData);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }else if(cb != null){
                    // A binary frame that is not an ack goes to the connection callback, in order,
                    // on executorCB.
                    executorCB.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cb.onMessage(packData);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                isConnected = false;
                if(cb != null){
                    try {
                        cb.onClose(code, reason);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, final Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                // Any failure ends the socket, so it marks the link down and reports a close with
                // code 1003.
                isConnected = false;
                if(cb != null){
                    cb.onClose(1003, t.getMessage());
                }
                // A pending command with its own callback gets the failure instead of the
                // connection callback; the connection callback still receives the onClose above.
                if(currentCmd != null && currentCmd.cb != null)
                {
                    executorCB.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                currentCmd.cb.onFailure(t);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if(cb != null){
                    executorCB.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cb.onFailure(t);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Queued without ack: written once, with no wait and no callback.
     */
    public void sendData(byte[] bytes){
        sendData(new WebCommand.BytesCommand(bytes, false));
    }

    public void sendDataStream(WebCommand.StreamCommand cmd){
        sendData(cmd);
    }

    /**
     * Queued with ack: the callback gets the ack frame, or onFailure once every send has timed
     * out.
     */
    public void sendData(byte[] bytes, WebCommand.Callback<WebDataPack> cb){
        sendData(new WebCommand.BytesCommand(bytes, true), cb);
    }

    public void sendData(final WebCommand cmd){
        sendData(cmd, null);
    }

    /**
     * Replaces any callback the command had and queues it; the order of these calls is the order
     * in which commands are sent.
     */
    public void sendData(final WebCommand cmd, WebCommand.Callback<WebDataPack> cb){
        cmd.cb = cb;
        cmdQueue.add(cmd);
    }

    /**
     * Text goes out at once from the caller's thread, outside the queue, so it is not ordered with
     * queued commands and is never retried.
     */
    public void sendData(String message){
        webSocket.send(message);
    }

    public void subscribe(String topic, WebCommand.Callback<WebDataPack> callback){
        sendData(new WebCommand.Subscribe(topic, true), callback);
    }

    public void unSubscribe(String topic, WebCommand.Callback<WebDataPack> callback){
        sendData(new WebCommand.UnSubscribe(topic, true), callback);
    }

    private void startSendTask() {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // Shared counter: while disconnected a reconnect is attempted whenever it is 0
                int tick = 1;
                // After close, the commands still queued are taken and fail, and the loop ends.
                nextCmd:
                while (!executor.isShutdown() || !cmdQueue.isEmpty()) {
                    try {
                        // Set before the wait, so a socket failure while waiting is reported to
                        // this command's callback.
                        currentCmd = cmdQueue.take();
                        while (!isConnected && !executor.isShutdown()) {
                            // Example with tick starting at 1: it climbs to 1001 and wraps to 0
                            // after 1000 sleeps of 20 ms, about 20 seconds. The next pass then
                            // reconnects, and the cycle repeats while the link stays down.
                            if (tick == 0 && connectUrl != null) {
                                connect(connectCb);
                            }
                            tick++;
                            if (tick > 1000) {
                                tick = 0;
                            }
                            Thread.sleep(20);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // An interrupted take, as from close, lands here; the loop condition then
                        // decides whether to go on.
                        continue;
                    }
                    try {
                        if(currentCmd.isNeedAck()) {
                            // tick doubles as the send counter here: there are retryTimes + 1
                            // sends, each waiting up to 1000 × 6 ms, about 6 seconds. With the
                            // default of 1, a command fails after about 12 seconds.
                            for (tick = 0; tick < retryTimes + 1; tick++) {
                                try {
                                    // Each call to toBytes gives the command a new pack index.
                                    webSocket.send(ByteString.of(currentCmd.toBytes()));
                                    for (int wait = 0; wait < 1000; wait++) {
                                        // the ack handler clears currentCmd
                                        if (currentCmd == null) {
                                            tick = 0;
                                            continue nextCmd;
                                        }
                                        Thread.sleep(6);
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                            // Reached only when no ack cleared currentCmd during any of the sends.
                            timeoutCount ++;
                            if(timeoutCount > 3){
                                // Forces the next command to wait in the reconnect loop.
                                isConnected = false;
                                timeoutCount = 0;
                            }
                            if (currentCmd.cb != null) {
                                try {
                                    // This failure callback runs on the sender thread, not on
                                    // executorCB.
                                    currentCmd.cb.onFailure(new Exception("Timeout >>> CMD: [ " + currentCmd.getCmdType() + "] Pack Index: " + currentCmd.getPackIndex()));
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                currentCmd = null;
                            }
                        }else{
                            // A command without ack is written once; an exception from the send is
                            // printed and the command is dropped.
                            webSocket.send(ByteString.of(currentCmd.toBytes()));
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Every handled command leaves tick at 0, so a following command that finds
                    // the link down reconnects on its first pass.
                    tick = 0;
                }
            }
        });
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }
}
