/*
 * Static helpers for DBRecord rows in record.db, reached through a DbManager session for each
 * call. Rows are found by ecgId (passed as recordId), by initOffset, by user id, by the Uploaded
 * flag or by a primary-key range. The single-row insertData deletes an earlier row with the same
 * ecgId and initOffset before it writes the new one. deleteByRecordId removes every row for an
 * ecgId in one transaction.
 */
package com.obvifen.localdb.action;

import android.content.Context;

import com.obvifen.localdb.dao.DBRecordDao;
import com.obvifen.localdb.model.DBRecord;

import java.util.List;

/**
 * 实时测量的纪录
 */
public class RecordDaoOpe {
    /**
     * 指定数据库文件名
     */
    private static final String DB_NAME = "record.db";

    /**
     * insert record
     * @param context
     * @param dbRecord
     */
    public static void insertData(Context context, DBRecord dbRecord) {
        // ecgId is unboxed here, so it must not be null. Only the first row matching this ecgId
        // and initOffset is deleted; if two matches exist, the second one stays.
        List<DBRecord> dbRecords=queryForRecordId(context,dbRecord.ecgId.longValue(),dbRecord.initOffset);
        if(dbRecords.size()>0){
            deleteData(context,dbRecords.get(0));
        }
        // insertOrReplace, not insert, so a record that already carries an existing primary key
        // overwrites that row instead of failing.
        DbManager.getDaoSession(context, DB_NAME).getDBRecordDao().insertOrReplace(dbRecord);
    }

    /**
     * insert records
     * @param context
     * @param dbRecord
     */
    public static void insertData(Context context, List<DBRecord> dbRecord) {
        // A null or empty list is ignored before any session is opened.
        if(dbRecord==null||dbRecord.size()<=0){
            return;
        }
        DbManager.getDaoSession(context, DB_NAME).getDBRecordDao().insertInTx(dbRecord);
    }
    /**
     * save
     * @param context
     * @param dbRecord
     */
    public static void saveData(Context context, DBRecord dbRecord) {
        // greenDAO's save updates the row when the entity already has a key and inserts it
        // otherwise.
        DbManager.getDaoSession(context, DB_NAME).getDBRecordDao().save(dbRecord);
    }

    /**
     * delete data
     * @param context
     * @param dbRecord
     */
    public static void deleteData(Context context, DBRecord dbRecord){
        DbManager.getDaoSession(context, DB_NAME).getDBRecordDao().delete(dbRecord);
    }

    /**
     * delete data by key
     * @param context
     * @param key
     */
    public static void deleteByKeyData(Context context, long key){
        DbManager.getDaoSession(context, DB_NAME).getDBRecordDao().deleteByKey(key);
    }

    /**
     * delete data by record id
     * @param context
     * @param recordId
     */
    public static void deleteByRecordId(Context context, long recordId){
        DBRecordDao recordDao=DbManager.getDaoSession(context, DB_NAME).getDBRecordDao();
        // Collects every row for this ecgId, then deletes them in one transaction; when nothing
        // matches, nothing is deleted.
        List<DBRecord> records=recordDao.queryBuilder().where(DBRecordDao.Properties.EcgId.eq(recordId)).list();
        recordDao.deleteInTx(records);
    }

    /**
     * delete all data
     * @param context
     */
    public static void deleteAllData(Context context){
        DbManager.getDaoSession(context, DB_NAME).getDBRecordDao().deleteAll();
    }

    /**
     * update data
     * @param context
     * @param dbRecord
     */
    public static void updateData(Context context, DBRecord dbRecord){
        DbManager.getDaoSession(context, DB_NAME).getDBRecordDao().update(dbRecord);
    }

    public static List<DBRecord> queryAll(Context context) {
        return DbManager.getDaoSession(context, DB_NAME).getDBRecordDao().queryBuilder().build().list();
    }

    /**
     * Both conditions must hold, so this returns only the rows for one ecgId at one initOffset.
     */
    public static List<DBRecord> queryForRecordId(Context context, long recordId, long initOffset){
        return DbManager.getDaoSession(context, DB_NAME).getDBRecordDao().queryBuilder().where(DBRecordDao.Properties.EcgId.eq(recordId),DBRecordDao.Properties.InitOffset.eq(initOffset)).list();
    }

    public static List<DBRecord> queryForRecordId(Context context, long recordId){
        return DbManager.getDaoSession(context, DB_NAME).getDBRecordDao().queryBuilder().where(DBRecordDao.Properties.EcgId.eq(recordId)).list();
    }

    public static List<DBRecord> queryForIsUpdated(Context context, long recordId, boolean isUpdated){
        // Filters by ecgId and by whether the row has been uploaded.
        return DbManager.getDaoSession(context, DB_NAME).getDBRecordDao().queryBuilder().where(DBRecordDao.Properties.EcgId.eq(recordId),DBRecordDao.Properties.Uploaded.eq(isUpdated)).list();
    }

    public static List<DBRecord> queryForIsUpdated(Context context,boolean isUpdated, long userId){
        // Same Uploaded filter, limited to one user's rows instead of one ecgId.
        return DbManager.getDaoSession(context, DB_NAME).getDBRecordDao().queryBuilder().where(DBRecordDao.Properties.UserId.eq(userId),DBRecordDao.Properties.Uploaded.eq(isUpdated)).list();
    }

    public static List<DBRecord> queryForIsUpdated(Context context,boolean isUpdated){
        // Checks only the Uploaded flag, across every ecgId and user.
        return DbManager.getDaoSession(context, DB_NAME).getDBRecordDao().queryBuilder().where(DBRecordDao.Properties.Uploaded.eq(isUpdated)).list();
    }

    public static List<DBRecord> queryForPackIndex(Context context, long recordId, int packIndex){
        // packIndex is compared with the InitOffset column, so this returns the same rows as the
        // three-argument queryForRecordId with the same numbers.
        return DbManager.getDaoSession(context, DB_NAME).getDBRecordDao().queryBuilder().where(DBRecordDao.Properties.EcgId.eq(recordId), DBRecordDao.Properties.InitOffset.eq(packIndex)).list();
    }

    public static List<DBRecord> queryForUserId(Context context, long userId){
        return DbManager.getDaoSession(context, DB_NAME).getDBRecordDao().queryBuilder().where(DBRecordDao.Properties.UserId.eq(userId)).list();
    }

    public static List<DBRecord> queryBetween(Context context, long startID, long endID){
        // Inclusive on both ends, as SQL BETWEEN is.
        return DbManager.getDaoSession(context, DB_NAME).getDBRecordDao().queryBuilder().where(DBRecordDao.Properties.Id.between(startID, endID)).list();
    }
}
