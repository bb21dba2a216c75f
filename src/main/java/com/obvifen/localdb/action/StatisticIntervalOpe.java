/*
 * Static helpers for interval statistic rows (DBStatisticInterval) in statistic_interval.db, built
 * the same way as StatisticHRDaoOpe. Each call gets the session from DbManager and runs one
 * greenDAO insert, save, update, delete or query. Rows are grouped by a RecordId column, so
 * deleteByRecordId and queryForRecordId act on one record's intervals at a time. Other lookups
 * select by user id or by a primary-key range.
 */
package com.obvifen.localdb.action;

import android.content.Context;

import com.obvifen.localdb.dao.DBStatisticIntervalDao;
import com.obvifen.localdb.model.DBStatisticInterval;

import java.util.List;

/**
 * 间期统计表的操作
 */
public class StatisticIntervalOpe {
    /**
     * 指定数据库文件名
     */
    private static final String DB_NAME = "statistic_interval.db";

    /**
     * insert the data to the SQLite
     * @param context
     * @param interval
     */
    public static void insertData(Context context, DBStatisticInterval interval) {
        // Inserts with no check for an existing row, so repeated calls add repeated rows.
        DbManager.getDaoSession(context, DB_NAME).getDBStatisticIntervalDao().insert(interval);
    }
    /**
     * insert the data to the SQLite
     * @param context
     * @param interval
     */
    public static void insertData(Context context, List<DBStatisticInterval> interval) {
        // A null or empty list is ignored, so insertInTx runs only when there is something to
        // write.
        if(interval==null||interval.size()<=0){
            return;
        }
        // The whole list is written in one transaction.
        DbManager.getDaoSession(context, DB_NAME).getDBStatisticIntervalDao().insertInTx(interval);
    }

    /**
     * save
     * @param context
     * @param interval
     */
    public static void saveData(Context context, DBStatisticInterval interval) {
        // Updates the row when the entity already has a key and inserts it otherwise.
        DbManager.getDaoSession(context, DB_NAME).getDBStatisticIntervalDao().save(interval);
    }

    /**
     * delete data
     * @param context
     * @param interval
     */
    public static void deleteData(Context context, DBStatisticInterval interval){
        // Deletes the row whose key matches the entity's key.
        DbManager.getDaoSession(context, DB_NAME).getDBStatisticIntervalDao().delete(interval);
    }

    /**
     * delete data by key
     * @param context
     * @param key
     */
    public static void deleteByKeyData(Context context, long key){
        // Deletes at most the one row whose primary key equals key; an unknown key changes
        // nothing.
        DbManager.getDaoSession(context, DB_NAME).getDBStatisticIntervalDao().deleteByKey(key);
    }

    /**
     * delete data by record id
     * @param context
     * @param recordId
     */
    public static void deleteByRecordId(Context context, long recordId){
        DBStatisticIntervalDao recordDao=DbManager.getDaoSession(context, DB_NAME).getDBStatisticIntervalDao();
        // Gathers every interval row for this record id, then deletes them all in one transaction;
        // an id with no rows deletes nothing.
        List<DBStatisticInterval> records=recordDao.queryBuilder().where(DBStatisticIntervalDao.Properties.RecordId.eq(recordId)).list();
        recordDao.deleteInTx(records);
    }

    /**
     * delete all data
     * @param context
     */
    public static void deleteAllData(Context context){
        // Clears every row in the table, across all records and users.
        DbManager.getDaoSession(context, DB_NAME).getDBStatisticIntervalDao().deleteAll();
    }

    /**
     * update data
     * @param context
     * @param interval
     */
    public static void updateData(Context context, DBStatisticInterval interval){
        // Writes the entity's fields over the row that has the same key.
        DbManager.getDaoSession(context, DB_NAME).getDBStatisticIntervalDao().update(interval);
    }

    public static List<DBStatisticInterval> queryAll(Context context) {
        return DbManager.getDaoSession(context, DB_NAME).getDBStatisticIntervalDao().queryBuilder().build().list();
    }

    public static List<DBStatisticInterval> queryForRecordId(Context context, long recordId){
        // Returns every interval row for the record id; an empty list when there are none.
        return DbManager.getDaoSession(context, DB_NAME).getDBStatisticIntervalDao().queryBuilder().where(DBStatisticIntervalDao.Properties.RecordId.eq(recordId)).list();
    }

    public static List<DBStatisticInterval> queryForUserId(Context context, long userId){
        // Selects by user id, so rows from all of that user's records come back together.
        return DbManager.getDaoSession(context, DB_NAME).getDBStatisticIntervalDao().queryBuilder().where(DBStatisticIntervalDao.Properties.UserId.eq(userId)).list();
    }

    public static List<DBStatisticInterval> queryBetween(Context context, long startID, long endID){
        // Inclusive range: startID 2 and endID 4 return the rows with ids 2, 3 and 4.
        return DbManager.getDaoSession(context, DB_NAME).getDBStatisticIntervalDao().queryBuilder().where(DBStatisticIntervalDao.Properties.Id.between(startID, endID)).list();
    }
}
