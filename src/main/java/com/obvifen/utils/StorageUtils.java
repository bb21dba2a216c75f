package com.obvifen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

/**
 * 管理本地存储
 */
public class StorageUtils {

    /**
     * 是否有外部存储
     * @return true表示存在, false 表示不存在
     */
    public static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 创建头像存储路径
     */
    public static void createHeadDirectory() {
        // Does nothing when storage is not mounted; mkdirs also creates ObviFen if it is missing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String path = Environment.getExternalStorageDirectory().getPath()
                    + "/ObviFen/head";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
    }

    /**
     * 解码bitmap
     * @param path 路径
     * @return 返回bitmap对象
     */
    public static Bitmap decodeBitmap(String path){
        Bitmap bmp = null;
        try{
            File fIn = new File(path);
            if(fIn.exists()){
                // decodeFile can still return null for an unreadable image, so null means either
                // missing or undecodable.
                bmp = BitmapFactory.decodeFile(path);
            }
            return bmp;
        }catch(Exception e){
            return null;
        }
    }

}
