/*
 * Static helpers for DBOfflineMeasurement rows in offlinemeasurement.db. Each call gets the
 * session from DbManager and runs a greenDAO operation. insertData keeps one row per ecgId by
 * deleting older matches before it inserts. queryForMac filters the rows for one device and then
 * drops the first entry whose status is not 1.
 */
package com.obvifen.localdb.action;

import android.content.Context;

import com.obvifen.localdb.dao.DBOfflineMeasurementDao;
import com.obvifen.localdb.model.DBOfflineMeasurement;

import java.util.List;

/**
 * 离线测量
 */
public class OfflineMeasuremenntOpe {
    /**
     * 指定数据库文件名
     */
    private static final String DB_NAME = "offlinemeasurement.db";

    /**
     * insert
     * @param context
     * @param ecgFile
     */
    public static void insertData(Context context, DBOfflineMeasurement ecgFile) {
        // Each existing row with the same ecgId is deleted by its primary key before the insert,
        // so this path never adds a second row for an ecgId.
        List<DBOfflineMeasurement> ecgFiles=queryForEcgId(context,ecgFile.ecgId);
        if(ecgFiles.size()>0){
            for(DBOfflineMeasurement offLine : ecgFiles){
                deleteByKeyData(context,offLine.id);
            }
        }
        DbManager.getDaoSession(context, DB_NAME).getDBOfflineMeasurementDao().insert(ecgFile);
    }

    /**
     * insertOrReplace
     * @param context
     * @param ecgFile
     */
    public static void saveData(Context context, DBOfflineMeasurement ecgFile) {
        // This keys on the primary key only, so unlike insertData it can leave two rows with the
        // same ecgId.
        DbManager.getDaoSession(context, DB_NAME).getDBOfflineMeasurementDao().insertOrReplace(ecgFile);
    }

    /**
     * delete data
     * @param context
     * @param ecgFile
     */
    public static void deleteData(Context context, DBOfflineMeasurement ecgFile){
        DbManager.getDaoSession(context, DB_NAME).getDBOfflineMeasurementDao().delete(ecgFile);
    }

    /**
     * delete data by key
     * @param context
     * @param key
     */
    public static void deleteByKeyData(Context context, long key){
        // Removes at most one row, the one whose primary key equals key; an unknown key deletes
        // nothing.
        DbManager.getDaoSession(context, DB_NAME).getDBOfflineMeasurementDao().deleteByKey(key);
    }

    /**
     * delete all data
     * @param context
     */
    public static void deleteAllData(Context context){
        DbManager.getDaoSession(context, DB_NAME).getDBOfflineMeasurementDao().deleteAll();
    }

    /**
     * update data
     * @param context
     * @param ecgFile
     */
    public static void updateData(Context context, DBOfflineMeasurement ecgFile){
        DbManager.getDaoSession(context, DB_NAME).getDBOfflineMeasurementDao().update(ecgFile);
    }

    public static List<DBOfflineMeasurement> queryAll(Context context) {
        return DbManager.getDaoSession(context, DB_NAME).getDBOfflineMeasurementDao().queryBuilder().build().list();
    }

    public static List<DBOfflineMeasurement> queryForEcgId(Context context, Long offetId){
        return DbManager.getDaoSession(context, DB_NAME).getDBOfflineMeasurementDao().queryBuilder().where(DBOfflineMeasurementDao.Properties.EcgId.eq(offetId)).list();
    }

    public static List<DBOfflineMeasurement> queryForMac(Context context, String mac){
        // Only the first row whose status is not 1 is removed; statuses [1, 0, 0] come back as [1,
        // 0].
        List<DBOfflineMeasurement> ecgFiles=DbManager.getDaoSession(context, DB_NAME).getDBOfflineMeasurementDao().queryBuilder().where(DBOfflineMeasurementDao.Properties.DeviceAdress.eq(mac)).list();
        //去掉第一个状态不为1的测量文件
        for(DBOfflineMeasurement temp : ecgFiles){
            if(temp.status!=1){
                ecgFiles.remove(temp);
                // The break ends the for-each right after the removal, so the loop never goes on
                // over a list it has just changed.
                break;
            }
        }
        return ecgFiles;
    }
}
