/*
 * Static helpers for heart-rate statistic rows (DBStatisticHR) in statistic_hr.db. Each method
 * gets the DAO session from DbManager by context and DB_NAME, then runs one greenDAO operation.
 * Rows are grouped by a RecordId column and can also be selected by user id or by a primary-key
 * range. No method here checks for duplicates before it writes.
 */
package com.obvifen.localdb.action;

import android.content.Context;

import com.obvifen.localdb.dao.DBStatisticHRDao;
import com.obvifen.localdb.model.DBStatisticHR;

import java.util.List;

/**
 * 心率统计表的操作
 */
public class StatisticHRDaoOpe {
    /**
     * 指定数据库文件名
     */
    private static final String DB_NAME = "statistic_hr.db";

    /**
     * insert the data to the SQLite
     * @param context
     * @param hr
     */
    public static void insertData(Context context, DBStatisticHR hr) {
        // Plain insert with no lookup first, so calling it twice with the same content stores two
        // rows, unlike RecordDaoOpe.insertData.
        DbManager.getDaoSession(context, DB_NAME).getDBStatisticHRDao().insert(hr);
    }

    /**
     * insert the data to the SQLite
     * @param context
     * @param hr
     */
    public static void insertData(Context context, List<DBStatisticHR> hr) {
        // A null or empty list returns without opening a session.
        if(hr==null||hr.size()<=0){
            return;
        }
        // The whole list is inserted in one transaction.
        DbManager.getDaoSession(context, DB_NAME).getDBStatisticHRDao().insertInTx(hr);
    }

    /**
     * save
     * @param context
     * @param hr
     */
    public static void saveData(Context context, DBStatisticHR hr) {
        // Updates when the entity already has a key and inserts it otherwise.
        DbManager.getDaoSession(context, DB_NAME).getDBStatisticHRDao().save(hr);
    }

    /**
     * delete data
     * @param context
     * @param hr
     */
    public static void deleteData(Context context, DBStatisticHR hr){
        DbManager.getDaoSession(context, DB_NAME).getDBStatisticHRDao().delete(hr);
    }

    /**
     * delete data by key
     * @param context
     * @param key
     */
    public static void deleteByKeyData(Context context, long key){
        // Deletes only the row whose primary key equals key.
        DbManager.getDaoSession(context, DB_NAME).getDBStatisticHRDao().deleteByKey(key);
    }

    /**
     * delete data by record id
     * @param context
     * @param recordId
     */
    public static void deleteByRecordId(Context context, long recordId){
        DBStatisticHRDao recordDao=DbManager.getDaoSession(context, DB_NAME).getDBStatisticHRDao();
        // Matches on the RecordId column; every matching row is then deleted in one transaction,
        // and none is deleted when nothing matches.
        List<DBStatisticHR> records=recordDao.queryBuilder().where(DBStatisticHRDao.Properties.RecordId.eq(recordId)).list();
        recordDao.deleteInTx(records);
    }

    /**
     * delete all data
     * @param context
     */
    public static void deleteAllData(Context context){
        // Empties the whole table, not just one record's or one user's rows.
        DbManager.getDaoSession(context, DB_NAME).getDBStatisticHRDao().deleteAll();
    }

    /**
     * update data
     * @param context
     * @param hr
     */
    public static void updateData(Context context, DBStatisticHR hr){
        DbManager.getDaoSession(context, DB_NAME).getDBStatisticHRDao().update(hr);
    }

    public static List<DBStatisticHR> queryAll(Context context) {
        return DbManager.getDaoSession(context, DB_NAME).getDBStatisticHRDao().queryBuilder().build().list();
    }

    public static List<DBStatisticHR> queryForRecordId(Context context, long recordId){
        // Returns every statistic row for one record id; an empty list when there are none.
        return DbManager.getDaoSession(context, DB_NAME).getDBStatisticHRDao().queryBuilder().where(DBStatisticHRDao.Properties.RecordId.eq(recordId)).list();
    }

    public static List<DBStatisticHR> queryForUserId(Context context, long userId){
        // Selects by user id across all of that user's records.
        return DbManager.getDaoSession(context, DB_NAME).getDBStatisticHRDao().queryBuilder().where(DBStatisticHRDao.Properties.UserId.eq(userId)).list();
    }

    public static List<DBStatisticHR> queryBetween(Context context, long startID, long endID){
        // BETWEEN includes both ends, so startID 1 and endID 1 return only row 1.
        return DbManager.getDaoSession(context, DB_NAME).getDBStatisticHRDao().queryBuilder().where(DBStatisticHRDao.Properties.Id.between(startID, endID)).list();
    }
}
