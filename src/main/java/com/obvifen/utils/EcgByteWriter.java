/*
 * Buffers ECG waveform bytes in memory under one timestamp, either appended by writeData or loaded
 * from the file EcgFileUtils saves for that time. getData returns the whole buffer only for the
 * matching timestamp, and readRange copies a slice of it. The static recording fields are shared
 * by all instances and set and cleared under the class lock.
 */
package com.obvifen.utils;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * ECG波形数据存储类
 */
public class EcgByteWriter {
    /**
     * 字节输出流
     */
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * 数据产生时间标识
     */
    public long dataTime;

    /**
     * 当前录制的设备、用户和记录
     */
    private static String recordingDevice;
    private static Long recordingUser;
    private static long recordingId;

    /**
     * 开始一条记录的录制
     * @param deviceId 设备
     * @param uid 用户
     * @param ecgId 记录
     */
    public static synchronized void startRecording(String deviceId, Long uid, long ecgId) {
        recordingDevice = deviceId;
        recordingUser = uid;
        recordingId = ecgId;
    }

    /**
     * 结束录制
     */
    public static synchronized void stopRecording() {
        recordingDevice = null;
        recordingUser = null;
        recordingId = 0;
    }

    /**
     * 加载文件数据
     * @param time 时间
     */
    public void loadFromFile(long time){
        // dataTime is set before the file checks, so getData(time) returns the buffer's current
        // contents even when no file was found.
        dataTime = time;
        File dir = new File(Environment.getExternalStorageDirectory().getPath()+File.separator+"ObviFen"+File.separator+"test");
        if(!dir.exists()){
            return;
        }
        File dataFile = new File(dir,"ecgData_"+time);
        if(!dataFile.exists()){
            return ;
        }
        try {
            FileInputStream in = new FileInputStream(dataFile);
            // available() sizes one array that a single read fills; the bytes are appended, so
            // repeated loads accumulate.
            byte[] data = new byte[in.available()];
            Log.e("EcgByteWriter    ","dataFile.size  "+in.available());
            in.read(data);
            buffer.write(data);
            in.close();
        } catch (OutOfMemoryError e){
            Runtime.getRuntime().freeMemory();
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 写入数据
     * @param dateTime 时间
     * @param data 数据
     */
    public void writeData(long dateTime, byte[] data) {
        // Each call appends and replaces the timestamp, so earlier bytes are returned under the
        // newest time.
        this.dataTime = dateTime;
        try {
            buffer.write(data);
        } catch (OutOfMemoryError e){
            Runtime.getRuntime().freeMemory();
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * 读取ECG数据
     * @param start 起始索引
     * @param length 长度
     * @return 返回字节数组对象
     */
    public byte[] readRange(int start, int length){
        byte[] result = new byte[length];
        byte[] data = buffer.toByteArray();
        // The copy starts two bytes before start: readRange(10, 4) returns bytes 8 to 11; start
        // below 2 or a range past the end throws.
        System.arraycopy(data,start-2,result,0,length);
        return result;
    }

    /**
     * 根据时间获取对应的数据
     * @param dateTime 时间
     * @return 返回字节数组
     */
    public byte[] getData(long dateTime) {
        // Any timestamp other than the last one set gives null.
        if(dataTime==dateTime&&buffer!=null){
            return buffer.toByteArray();
        }
        return null;
    }
}
