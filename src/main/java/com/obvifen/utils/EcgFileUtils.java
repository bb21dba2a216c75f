/*
 * Saves, checks, deletes and reads ECG waveform files, one per timestamp, in the directory
 * EcgByteWriter.loadFromFile reads. saveEcgFile creates the directory when needed and overwrites
 * the file for that time; deleteEcgFile and ecgFileExists only look up the name; clearEcgFiles
 * empties the directory; readFileBytes reads any given file whole.
 */
package com.obvifen.utils;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 根据时间戳记录，获取或删除该时间戳的ECG数据
 */
public class EcgFileUtils {

    /**
     * 存储ECG波形
     */
    public static void saveEcgFile(long time,byte[] ecgData) {
        // Files live in external storage under ObviFen/test, named "ecgData_" plus the timestamp;
        // every method here and EcgByteWriter build the same path.
        FileOutputStream fos =null;
        BufferedOutputStream bos =null;
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "ObviFen" + File.separator + "test");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, "ecgData_" + time);
        try {
            if (file.exists()) {
                // Removing an existing file first means the new data fully replaces it.
                file.delete();
            }
            file.createNewFile();
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            // Failures are only printed, so the caller cannot tell whether the file was written.
            bos.write(ecgData);
            bos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(fos!=null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(bos!=null){
                try {
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 根据时间戳删除ECG波形文件
     * @param time 时间
     */
    public static  void deleteEcgFile(long time){
        File dir = new File(Environment.getExternalStorageDirectory().getPath()+File.separator+"ObviFen"+File.separator+"test");
        File file = new File(dir,"ecgData_"+time);
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * 清空ECG文件
     */
    public static void clearEcgFiles(){
        File path = new File(Environment.getExternalStorageDirectory().getPath()+File.separator+"ObviFen"+File.separator+"test");
        // Returns quietly when the directory was never created.
        if (path == null || !path.exists() || !path.isDirectory()){
            return;
        }
        File[] files = path.listFiles();
        for (File file : files){
            if (file == null || !file.exists()){
                // A null or vanished entry ends the whole pass, leaving later entries in place.
                return;
            }
            if (file.isDirectory()){
                // Only one level is cleared: each child of a subdirectory is deleted, then the
                // subdirectory itself.
                File[] children = file.listFiles();
                for (File child : children){
                    child.delete();
                }
                file.delete();
            } else if (file.isFile()){
                file.delete();
            }
        }
    }

    /**
     * 判断该时间戳的ECG波形文件是否存在
     * @param time 时间
     * @return 存在返回true
     */
    public static boolean ecgFileExists(long time){
        File dir = new File(Environment.getExternalStorageDirectory().getPath()+File.separator+"ObviFen"+File.separator+"test");
        File file = new File(dir,"ecgData_"+time);
        return file.exists();
    }

    /**
     * 字节流转化
     * @param file 文件
     * @return 返回转换后的字节数组，出错时返回null
     */
    public static byte[] readFileBytes(File file) {
        byte[] buffer = null;
        try {
            FileInputStream in = new FileInputStream(file);
            // available() sizes the array and a single read fills it; any exception yields null.
            buffer = new byte[in.available()];
            in.read(buffer);
        } catch (Exception e){
            e.printStackTrace();
            buffer = null;
        }
        return buffer;
    }
}
