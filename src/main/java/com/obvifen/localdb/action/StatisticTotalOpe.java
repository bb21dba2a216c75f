/*
 * Wraps greenDAO calls for DBStatisticTotal rows kept in the statistic_total.db file, with one
 * static method per operation. Each method first gets a DaoSession for DB_NAME from DbManager,
 * takes its DBStatisticTotalDao and makes a single DAO call. The class holds no state beyond the
 * file name, so calls can come in any order. Writes go straight to the table, and reads return
 * every row or rows filtered by record id, user id or an id range.
 */
package com.obvifen.localdb.action;

import android.content.Context;

import com.obvifen.localdb.dao.DBStatisticTotalDao;
import com.obvifen.localdb.dao.DaoSession;
import com.obvifen.localdb.model.DBStatisticTotal;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class StatisticTotalOpe {
    /**
     * Name of the database file passed to DbManager by every method here; changing it points all
     * of them at a different file.
     */
    private static final String DB_NAME = "statistic_total.db";

    public static void insertData(Context context, DBStatisticTotal model) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBStatisticTotalDao dao = session.getDBStatisticTotalDao();
        dao.insert(model);
    }

    /**
     * A null or empty list returns before any session is fetched; otherwise insertInTx writes all
     * rows in one transaction, so a failure on any row aborts the whole batch.
     */
    public static void insertData(Context context, List<DBStatisticTotal> modelList) {
        if (modelList != null && modelList.size() > 0) {
            DaoSession session = DbManager.getDaoSession(context, DB_NAME);
            DBStatisticTotalDao dao = session.getDBStatisticTotalDao();
            dao.insertInTx(modelList);
        }
    }

    /**
     * save inserts when the entity has no id and updates the matching row when it has one, as
     * decided by the DAO's hasKey.
     */
    public static void saveData(Context context, DBStatisticTotal model) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBStatisticTotalDao dao = session.getDBStatisticTotalDao();
        dao.save(model);
    }

    public static void deleteData(Context context, DBStatisticTotal model) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBStatisticTotalDao dao = session.getDBStatisticTotalDao();
        dao.delete(model);
    }

    public static void deleteByKeyData(Context context, long key) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBStatisticTotalDao dao = session.getDBStatisticTotalDao();
        dao.deleteByKey(key);
    }

    /**
     * Loads every row with this recordId, then deletes them together in one transaction; if none
     * match, the list is empty and nothing is removed.
     */
    public static void deleteByRecordId(Context context, long recordId) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBStatisticTotalDao dao = session.getDBStatisticTotalDao();

        dao.deleteInTx(dao.queryBuilder().where(DBStatisticTotalDao.Properties.RecordId.eq(recordId)).list());
    }

    public static void deleteAllData(Context context) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBStatisticTotalDao dao = session.getDBStatisticTotalDao();
        dao.deleteAll();

    }

    /**
     * The entity must already have an id, since the update is matched on the primary key; greenDAO
     * rejects an entity without one.
     */
    public static void updateData(Context context, DBStatisticTotal model) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBStatisticTotalDao dao = session.getDBStatisticTotalDao();
        dao.update(model);
    }

    public static List<DBStatisticTotal> queryAll(Context context) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBStatisticTotalDao dao = session.getDBStatisticTotalDao();

        QueryBuilder<DBStatisticTotal> queryBuilder = dao.queryBuilder();
        // Stays null when queryBuilder.build() returns null, so callers must check for null as well as
        // for an empty list.
        List<DBStatisticTotal> list = null;

        if (queryBuilder.build() != null) {
            list = queryBuilder.build().list();
        }
        return list;
    }

    public static List<DBStatisticTotal> queryForRecordId(Context context, long recordId) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBStatisticTotalDao dao = session.getDBStatisticTotalDao();

        return dao.queryBuilder().where(DBStatisticTotalDao.Properties.RecordId.eq(recordId)).list();
    }

    public static List<DBStatisticTotal> queryForUserId(Context context, long userId) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBStatisticTotalDao dao = session.getDBStatisticTotalDao();

        return dao.queryBuilder().where(DBStatisticTotalDao.Properties.UserId.eq(userId)).list();
    }

    /**
     * Queries the rows whose id lies between beginID and endID.
     */
    public static List<DBStatisticTotal> queryBetween(Context context, long beginID, long endID) {
        DaoSession session = DbManager.getDaoSession(context, DB_NAME);
        DBStatisticTotalDao dao = session.getDBStatisticTotalDao();
        // BETWEEN includes both ends: beginID 3 and endID 5 return ids 3, 4 and 5, while a beginID
        // greater than endID matches no row.
        return dao.queryBuilder().where(DBStatisticTotalDao.Properties.Id.between(beginID, endID)).list();
    }
}
