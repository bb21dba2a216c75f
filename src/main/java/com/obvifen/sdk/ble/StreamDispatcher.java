/*
 * Collects items offered from any thread and delivers them in fixed-size batches to a callback. A
 * timer thread checks the queue every 8 ms and, once it holds batchLimit items, removes that many.
 * It passes them on as an array typed by the first item's class. batchLimit depends only on
 * sampleRate.
 */
package com.obvifen.sdk.ble;

import java.lang.reflect.Array;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public final class StreamDispatcher<T> {

    /**
     * Capacity 10: offer uses add, which throws IllegalStateException when ten items are already
     * waiting.
     */
    private final BlockingQueue<T> queue = new ArrayBlockingQueue<T>(10);
    private int batchSize = 2;
    private int batchLimit;
    private DispatchCallback<T> handler;
    private final Timer timer = new Timer();

    public StreamDispatcher(int sampleRate, DispatchCallback<T> callback, int count){
        this.handler = callback;
        this.batchSize = count;
        // Milliseconds per sample: sampleRate 250 gives 4, so batchLimit = 30 / 4 = 7 items, kept
        // between 1 and the queue's capacity of 10. A sampleRate above 1000 divides by zero.
        int millisPerSample = 1000 / sampleRate;
        this.batchLimit = Math.min(Math.max(30 / millisPerSample, 1), queue.remainingCapacity());
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (queue.size() >= batchLimit) {
                    synchronized (queue) {
                        List<T> list = new LinkedList <T>();
                        Class clazz =null;
                        for (int i = 0; i < batchLimit; i++) {
                            T item = queue.poll();
                            if(clazz ==null && item !=null)
                                clazz = item.getClass();
                            list.add(item);
                        }
                        // Throwables from onBatch are caught here because an exception escaping a
                        // TimerTask ends the Timer's thread and with it all later batches.
                        try {
                            // The array's element type comes from the first non-null item, so
                            // onBatch gets a T[] of that class rather than an Object[].
                            handler.onBatch(list.toArray((T[])Array.newInstance(clazz,0)));
                        }
                        catch (Throwable e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, 0, 8);
    }


    public StreamDispatcher(int sampleRate, DispatchCallback<T> callback) {
        this(sampleRate,callback,  2);
    }
    /**
     * Stops the timer for good; nothing is dispatched after this.
     */
    public void cancel(){
        timer.cancel();
    }

    public void offer(T value){
        queue.add(value);
    }
    public interface DispatchCallback<T>{
        public void onBatch(T[] data);
    }
}
