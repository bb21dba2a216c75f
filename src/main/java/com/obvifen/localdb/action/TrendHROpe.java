/*
 * Gives static insert, save, delete, update and query helpers for DBTrendHR rows stored in
 * trend_hr.db. Every method gets a DaoSession for DB_NAME from DbManager, reads its DBTrendHRDao
 * and issues one call. The class keeps no state of its own, so no call order is needed. Filtering
 * reads select by record id or by user id, and queryAll returns every row.
 */
package com.obvifen.localdb.action;

import android.content.Context;

import com.obvifen.localdb.dao.DBTrendHRDao;
import com.obvifen.localdb.dao.DaoSession;
import com.obvifen.localdb.model.DBTrendHR;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class TrendHROpe {

    /**
     * Database file name shared by every method; all reads and writes here go to this one file.
     */
    private static final String DB_NAME = "trend_hr.db";

    public static void insertData(Context context, DBTrendHR model) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBTrendHRDao dao = session.getDBTrendHRDao();
        dao.insert(model);
    }

    /**
     * Skips null or empty input without touching the database; a non-empty list is inserted in a
     * single transaction.
     */
    public static void insertData(Context context, List<DBTrendHR> modelList) {
        if (modelList != null && modelList.size() > 0) {
            DaoSession session = DbManager.getDaoSession(context, DB_NAME);
            DBTrendHRDao dao = session.getDBTrendHRDao();
            dao.insertInTx(modelList);
        }
    }

    /**
     * Inserts when the entity's id is null, otherwise updates the row with that id.
     */
    public static void saveData(Context context, DBTrendHR model) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBTrendHRDao dao = session.getDBTrendHRDao();
        dao.save(model);
    }

    public static void deleteData(Context context, DBTrendHR model) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBTrendHRDao dao = session.getDBTrendHRDao();
        dao.delete(model);
    }

    public static void deleteByKeyData(Context context, long key) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBTrendHRDao dao = session.getDBTrendHRDao();
        dao.deleteByKey(key);
    }

    /**
     * Matching rows are fetched first and then removed in one transaction; a recordId with no rows
     * deletes nothing.
     */
    public static void deleteByRecordId(Context context, long recordId) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBTrendHRDao dao = session.getDBTrendHRDao();

        dao.deleteInTx(dao.queryBuilder().where(DBTrendHRDao.Properties.RecordId.eq(recordId)).list());
    }

    public static void deleteAllData(Context context) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBTrendHRDao dao = session.getDBTrendHRDao();
        dao.deleteAll();

    }

    public static void updateData(Context context, DBTrendHR model) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBTrendHRDao dao = session.getDBTrendHRDao();
        dao.update(model);
    }

    public static List<DBTrendHR> queryAll(Context context) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBTrendHRDao dao = session.getDBTrendHRDao();

        QueryBuilder<DBTrendHR> queryBuilder = dao.queryBuilder();
        // Builds an unfiltered query and runs it, returning every DBTrendHR row in the table, or
        // an empty list when the table is empty.
        return queryBuilder.build().list();
    }

    public static List<DBTrendHR> queryForRecordId(Context context, long recordId) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBTrendHRDao dao = session.getDBTrendHRDao();

        return dao.queryBuilder().where(DBTrendHRDao.Properties.RecordId.eq(recordId)).list();
    }

    public static List<DBTrendHR> queryForUserId(Context context, long userId) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBTrendHRDao dao = session.getDBTrendHRDao();

        return dao.queryBuilder().where(DBTrendHRDao.Properties.UserId.eq(userId)).list();
    }
}
