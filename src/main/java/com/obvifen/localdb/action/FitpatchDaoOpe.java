/*
 * Static helpers for reading and writing DBFitPatch rows in the fitpatch.db database. Each method
 * gets the DAO session from DbManager by context and DB_NAME, then makes a single greenDAO call or
 * query. Only the single-row insertData adds logic of its own: it replaces earlier rows for the
 * same device address and keeps the name that was stored for it.
 */
package com.obvifen.localdb.action;

import android.content.Context;

import com.obvifen.localdb.dao.DBFitPatchDao;
import com.obvifen.localdb.model.DBFitPatch;

import java.util.List;

/**
 * 健康贴相关的操作
 */
public class FitpatchDaoOpe {
    /**
     * 指定数据库文件名
     */
    private static final String DB_NAME = "fitpatch.db";

    /**
     * insert the data to the SQLite
     * @param context
     * @param dbFitPatch
     */
    public static void insertData(Context context, DBFitPatch dbFitPatch) {
        // Rows with the new row's address are deleted first, and the new row takes the device name
        // of the last one deleted; for example, old rows named "A" then "B" leave the new row
        // named "B", whatever name it arrived with.
        List<DBFitPatch> dbFitPatches = queryForMac(context, dbFitPatch.deviceAdress);
        String name="";
        if(dbFitPatches.size()>0){
            for(DBFitPatch temp:dbFitPatches){
                name=temp.getDeviceName();
                DbManager.getDaoSession(context, DB_NAME).getDBFitPatchDao().delete(temp);
            }
            // When no earlier row matches, the incoming device name is kept as it is.
            dbFitPatch.setDeviceName(name);
        }
        DbManager.getDaoSession(context, DB_NAME).getDBFitPatchDao().insert(dbFitPatch);
    }

    /**
     * insert the data to the SQLite
     * @param context
     * @param fitPatches
     */
    public static void insertData(Context context, List<DBFitPatch> fitPatches) {
        // A null or empty list returns here, so insertInTx is only called with rows to insert.
        if(fitPatches==null || fitPatches.size()<=0){
            return;
        }
        DbManager.getDaoSession(context, DB_NAME).getDBFitPatchDao().insertInTx(fitPatches);
    }

    /**
     * insertOrReplace
     * @param context
     * @param dbFitPatch
     */
    public static void saveData(Context context, DBFitPatch dbFitPatch) {
        // Unlike insertData, this does no address lookup and carries no name over; a row with an
        // existing primary key overwrites that row.
        DbManager.getDaoSession(context, DB_NAME).getDBFitPatchDao().insertOrReplace(dbFitPatch);
    }

    /**
     * delete data
     * @param context
     * @param dbFitPatch
     */
    public static void deleteData(Context context, DBFitPatch dbFitPatch){
        DbManager.getDaoSession(context, DB_NAME).getDBFitPatchDao().delete(dbFitPatch);
    }

    /**
     * delete data
     * @param context
     * @param fitPatches
     */
    public static void deleteData(Context context, List<DBFitPatch> fitPatches){
        // All rows in the list are deleted in one transaction.
        DbManager.getDaoSession(context, DB_NAME).getDBFitPatchDao().deleteInTx(fitPatches);
    }

    /**
     * delete data by key
     * @param context
     * @param key
     */
    public static void deleteByKeyData(Context context, long key){
        DbManager.getDaoSession(context, DB_NAME).getDBFitPatchDao().deleteByKey(key);
    }

    /**
     * delete all data
     * @param context
     */
    public static void deleteAllData(Context context){
        DbManager.getDaoSession(context, DB_NAME).getDBFitPatchDao().deleteAll();
    }

    /**
     * update data
     * @param context
     * @param dbFitPatch
     */
    public static void updateData(Context context, DBFitPatch dbFitPatch){
        DbManager.getDaoSession(context, DB_NAME).getDBFitPatchDao().update(dbFitPatch);
    }

    public static List<DBFitPatch> queryAll(Context context) {
        return DbManager.getDaoSession(context, DB_NAME).getDBFitPatchDao().queryBuilder().build().list();
    }

    /**
     * Compares the address for exact equality, so addresses that differ only in letter case do not
     * match.
     */
    public static List<DBFitPatch> queryForMac(Context context, String adress){
        return DbManager.getDaoSession(context, DB_NAME).getDBFitPatchDao().queryBuilder().where(DBFitPatchDao.Properties.DeviceAdress.eq(adress)).list();
    }

    /**
     * SQL BETWEEN includes both ends, so ids 3 to 5 return rows 3, 4 and 5.
     */
    public static List<DBFitPatch> queryBetween(Context context, long startID, long endID){
        return DbManager.getDaoSession(context, DB_NAME).getDBFitPatchDao().queryBuilder().where(DBFitPatchDao.Properties.Id.between(startID, endID)).list();
    }
}
