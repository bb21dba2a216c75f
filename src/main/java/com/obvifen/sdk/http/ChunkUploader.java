package com.obvifen.sdk.http;

import android.content.Context;

import com.obvifen.utils.EcgFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Splits written bytes into fixed-size chunks between startRecord and stopRecord. In mode 1 each
 * chunk is passed to the listener. Every full chunk, and the partial one left at stopRecord, is also
 * kept in allData for the saved file.
 */
public class ChunkUploader {

    private int chunkIndex = 0;
    private int chunkSize = 250;
    private boolean active = false;
    private ByteArrayOutputStream chunkBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream allData = new ByteArrayOutputStream();

    public interface ChunkMarker {

    }
    private ChunkMarker tag;
    private String sessionId;
    private long userId;
    private long ecgId;

    /**
     * Static, so chunk tasks from all uploaders share one thread and run in submission order.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface ChunkListener {
        void onChunk(String sessionId, long userId, long ecgId, int chunkIndex, byte[] data);
    }

    private ChunkListener listener;
    private int mode;

    public ChunkUploader(int chunkSize, ChunkListener listener, ChunkMarker tag) {
        this.chunkSize = chunkSize;
        this.listener = listener;
        this.tag = tag;
    }

    public synchronized boolean write(byte[] data) {
        // Writes before startRecord or after stopRecord are dropped and return false.
        if (!active) { return false; }

        for (int i = 0; i < data.length; i++) {
            chunkBuffer.write(data[i]);
            if (chunkBuffer.size() == chunkSize && listener != null) {

                final byte[] chunk = chunkBuffer.toByteArray();
                chunkBuffer.reset();

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if(mode == 1){
                            listener.onChunk(sessionId, userId, ecgId, chunkIndex, chunk);
                        }
                        try {
                            allData.write(chunk);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        chunkIndex += 1;
                    }
                });
            }
        }
        return true;
    }

    public synchronized void stopRecord(Context context) {
        // Chunks still queued reach allData first.
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {

            final byte[] chunk = chunkBuffer.toByteArray();

            // The file is saved only when a listener is set and any bytes were written; the
            // partial chunk left over goes in after the full ones.
            if (chunk.length>0 || allData.size()>0) {
                allData.write(chunk, 0, chunk.length);
                EcgFileUtils.saveEcgFile(ecgId, allData.toByteArray());
                allData.reset();

                if(mode == 1 && chunk.length>0) {
                    listener.onChunk(sessionId, userId, ecgId, chunkIndex, chunk);
                }
            }
        }

        chunkIndex = 0;
        chunkBuffer.reset();
        allData.reset();
        active = false;
    }

    public synchronized void startRecord(String sessionId, Long userId, Long ecgId, int mode) {
        this.active = true;
        this.sessionId = sessionId;
        // Unboxing means a null userId or ecgId throws NullPointerException.
        this.userId = userId;
        this.ecgId = ecgId;
        this.mode = mode;
    }
}
