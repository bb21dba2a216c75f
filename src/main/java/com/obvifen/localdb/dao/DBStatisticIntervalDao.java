/*
 * Maps DBStatisticInterval objects to rows of the DBSTATISTIC_INTERVAL table through greenDAO's
 * AbstractDao, using five columns: id, userId, recordId, nListNum and intervalStatistic. id,
 * userId and the intervalStatistic TEXT column may hold NULL. recordId and nListNum are NOT NULL
 * and are always bound and read directly. The bindValues overloads fill parameters at ordinal plus
 * one for writes. The readEntity methods read the same columns back at offset plus ordinal.
 * updateKeyAfterInsert stores the generated row id after an insert.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.DBStatisticInterval;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class DBStatisticIntervalDao extends AbstractDao<DBStatisticInterval, Long> {

    /**
     * Table name; it must match the quoted name in createTable and dropTable.
     */
    public static final String TABLENAME = "DBSTATISTIC_INTERVAL";
    /**
     * Column descriptors; nListNum is an int in this table, and IntervalStatistic is the only
     * string column.
     */
    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property UserId = new Property(1, Long.class, "userId", false, "USER_ID");
        public static final Property RecordId = new Property(2, Long.TYPE, "recordId", false, "RECORD_ID");
        public static final Property NListNum = new Property(3, Integer.TYPE, "nListNum", false, "N_LIST_NUM");
        public static final Property IntervalStatistic = new Property(4, String.class, "intervalStatistic", false, "INTERVAL_STATISTIC");
    }


    public DBStatisticIntervalDao(DaoConfig config) {
        super(config);
    }

    public DBStatisticIntervalDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // An empty constraint gives a plain CREATE TABLE, which errors if the table is already
        // there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTERVAL_STATISTIC has no NOT NULL constraint, so a null string is stored as NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"DBSTATISTIC_INTERVAL\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"USER_ID\" INTEGER," + // 1: userId
                "\"RECORD_ID\" INTEGER NOT NULL ," + // 2: recordId
                "\"N_LIST_NUM\" INTEGER NOT NULL ," + // 3: nListNum
                "\"INTERVAL_STATISTIC\" TEXT);"); // 4:intervalStatistic
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBSTATISTIC_INTERVAL\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, DBStatisticInterval entity) {
        // Clearing bindings sets every parameter to NULL, which is how the null-checked fields
        // below end up NULL when they are skipped.
        stmt.clearBindings();
        
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(2, userId);
        }
        stmt.bindLong(3, entity.getRecordId());
        stmt.bindLong(4, entity.getNListNum());
 
        // The statistic text is bound only when present; otherwise parameter 5 stays NULL from
        // clearBindings.
        String intervalStatistic = entity.getIntervalStatistic();
        if (intervalStatistic != null) {
            stmt.bindString(5, intervalStatistic);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DBStatisticInterval entity) {
        // Raw Android statement variant; it binds the same five parameters at the same indexes as
        // the overload above.
        stmt.clearBindings();
        
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(2, userId);
        }
        stmt.bindLong(3, entity.getRecordId());
        stmt.bindLong(4, entity.getNListNum());
 
        String feature_statistic = entity.getIntervalStatistic();
        if (feature_statistic != null) {
            stmt.bindString(5, feature_statistic);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the column at offset; a NULL _id gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public DBStatisticInterval readEntity(Cursor cursor, int offset) {
        // Reads five consecutive columns from offset; for example, with offset 2, the statistic
        // text comes from column 6. The string is checked for NULL before getString.
        DBStatisticInterval entity = new DBStatisticInterval( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // userId
            cursor.getLong(offset + 2), // recordId
            cursor.getInt(offset + 3), // nListNum
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // intervalStatistic
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBStatisticInterval entity, int offset) {
        // Refills an existing entity from the same five columns and in the same order as the
        // constructing readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setRecordId(cursor.getLong(offset + 2));
        entity.setNListNum(cursor.getInt(offset + 3));
        entity.setIntervalStatistic(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DBStatisticInterval entity, long rowId) {
        // Copies SQLite's generated row id into the entity so that later updates target that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DBStatisticInterval entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(DBStatisticInterval entity) {
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Allows the base class to write the generated key into the entity after insert.
        return true;
    }
    
}
