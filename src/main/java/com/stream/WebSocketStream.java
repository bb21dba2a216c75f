/*
 * Opens one authenticated WebSocket at construction and sends WebCommands through a queue of 20
 * drained by a single sender thread. For a command that needs an ack, the sender records the index
 * of each send in currentAnswerNum. When a binary frame of type CMD_TYPE_ANSWER carries that
 * index, the listener stores it in currentAnswerPack, and the sender picks it up by polling. Every
 * other binary frame, each text frame, and close and failure events go to every registered read
 * listener. Ack callbacks run on the sender thread, read listeners on the socket's thread.
 */
package com.stream;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketStream<T> {
    /**
     * Total sends for a command that needs an ack, not extra ones. It is static and not final, so
     * changing it affects only streams created afterwards.
     */
    public static int CMD_RETRY_TIMES_DEFAULT = 3;

    private WebSocket mWebSocket;
    private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();
    /**
     * put blocks the caller while 20 commands are waiting.
     */
    private BlockingQueue<WebCommand> cmdQueue = new ArrayBlockingQueue<>(20);
    private int retryTimes = CMD_RETRY_TIMES_DEFAULT;
    /**
     * Pack index the sender expects in the answer; it is set before each send and reset to 0 by
     * the listener on a match.
     */
    private volatile byte currentAnswerNum = 0;
    /**
     * The matched answer, handed from the listener thread to the sender; null means none has
     * arrived yet.
     */
    private volatile WebCommand.WebDataPack currentAnswerPack;
    private List<WebCommand.Callback<WebCommand.WebDataPack>> readCallbackList = new CopyOnWriteArrayList<>();

    private OkHttpClient client;

    private void startSendTask() {
        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs until close shuts the executor down.
                nextCmd:
                while (!writeExecutor.isShutdown()) {
                    try {
                        WebCommand cmd = cmdQueue.take();
                        if (cmd.isNeedAck()) {
                            // Example with the default of 3: up to three sends, each polled 1000
                            // times every 3 ms, so a command with no answer fails after about 9
                            // seconds.
                            for (int i = 0; i < retryTimes; i++) {
                                try {
                                    // toBytes draws the index this send carries and its answer
                                    // echoes; a reply left from an earlier send is dropped.
                                    ByteString frame = ByteString.of(cmd.toBytes());
                                    currentAnswerNum = cmd.getPackIndex();
                                    currentAnswerPack = null;
                                    mWebSocket.send(frame);
                                    for (int tick = 0; tick < 1000; tick++) {
                                        if (currentAnswerPack != null) {
                                            // The callback runs on the sender thread, so the next
                                            // command waits until it returns.
                                            if (cmd.cb != null) {
                                                try {
                                                    cmd.cb.onSuccess(currentAnswerPack);
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            currentAnswerPack = null;
                                            continue nextCmd;
                                        }
                                        Thread.sleep(3);
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                            // Clearing here drops a reply that arrives after the last wait; one
                            // that comes later is dropped when the next command is sent.
                            currentAnswerPack = null;
                            if (cmd.cb != null) {
                                // Called without its own catch: an exception from onFailure is
                                // printed by the outer handler and the loop goes on.
                                cmd.cb.onFailure(new Exception("CMD:[ " + cmd.getCmdType() + "] Pack Index: " + cmd.getPackIndex()));
                            }
                        }else{
                            // Written once, with no wait.
                            mWebSocket.send(ByteString.of(cmd.toBytes()));
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void send(String text){
        mWebSocket.send(text);
    }

    public void send(ByteString bs) throws InterruptedException {
        // Wrapped as a command without ack, so it is queued behind earlier commands rather than
        // sent at once.
        send(new WebCommand.BytesCommand(bs.toByteArray(), false));
    }

    /**
     * Keeps whatever callback the command already has.
     */
    public void send(WebCommand cmd) throws InterruptedException {
        cmdQueue.put(cmd);
    }

    /**
     * An interruption while the queue is full is reported to the callback instead of thrown.
     */
    public void send(WebCommand cmd, WebCommand.Callback<WebCommand.WebDataPack> callback) {
        try {
            cmd.cb = callback;
            cmdQueue.put(cmd);
        } catch (InterruptedException e) {
            if(callback != null){
                callback.onFailure(e);
            }
        }
    }

    /**
     * Closes the socket with code 1000, interrupts the sender and stops OkHttp's dispatcher
     * threads; the listener list is then emptied, so events arriving after this reach no listener.
     */
    public void close(){
        mWebSocket.close(1000, "Disconnect");
        writeExecutor.shutdownNow();
        client.dispatcher().executorService().shutdown();
        synchronized (readCallbackList){
            readCallbackList.clear();
        }
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public WebSocketStream(String urlSocket, String userTokenString){
        // The sender thread starts before the socket opens. mWebSocket is set at once below, and
        // what it is given before onOpen is sent once the socket opens.
        startSendTask();
        client = new OkHttpClient.Builder().build();
        // Builds the request, then copies it to add an Authorization header holding the token
        // string as given and a WebSocket-X header holding the current date as text.
        Request request = new Request.Builder().url(urlSocket).build().newBuilder()
                .header("Authorization", userTokenString)
                .header("WebSocket-X", (new Date()).toString())
                .build();
        mWebSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                mWebSocket = webSocket;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                mWebSocket = webSocket;
                // Iteration runs over a snapshot of the copy-on-write list, so a listener may add
                // or remove listeners during dispatch without affecting this loop.
                for (WebCommand.Callback<WebCommand.WebDataPack> callback : readCallbackList) {
                    try {
                        callback.onSuccessString(text);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                mWebSocket = webSocket;
                WebCommand.WebDataPack pack  = new WebCommand.WebDataPack(bytes.toByteArray());
                // Only an answer frame with the awaited index is taken as a reply; answers with
                // other indices and all other frames go to the listeners.
                if(pack.getCmdType() == WebCommand.CMD_TYPE_ANSWER && pack.getPackIndex() == currentAnswerNum){
                    synchronized (this){
                        currentAnswerNum = 0;
                        currentAnswerPack = pack;
                    }
                }else {
                    for (WebCommand.Callback<WebCommand.WebDataPack> callback : readCallbackList) {
                        try {
                            callback.onSuccess(pack);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {

            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                for (WebCommand.Callback<WebCommand.WebDataPack> callback : readCallbackList) {
                    try {
                        callback.onClose(code, reason);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                for (WebCommand.Callback<WebCommand.WebDataPack> callback : readCallbackList) {
                    try {
                        callback.onFailure(t);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    public void addReadListener(WebCommand.Callback<WebCommand.WebDataPack> callback){
        synchronized (readCallbackList){
            readCallbackList.add(callback);
        }
    }

    public void removeReadListener(WebCommand.Callback<WebCommand.WebDataPack> callback){
        synchronized (readCallbackList){
            readCallbackList.remove(callback);
        }
    }

}
