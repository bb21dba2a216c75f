/*
 * Maps DBStatisticTotal objects to rows of the DBSTATISTIC_TOTAL table through greenDAO's
 * AbstractDao, using ten columns. In this table recordId comes before userId: id, recordId,
 * userId, totalStatistic, startTime, totalTime, workModel, userSign, isDoctorReport,
 * reportContent. id, userId and the three TEXT columns may be NULL. The long and int fields are
 * NOT NULL and are bound and read with no null check. The Properties ordinals, the CREATE TABLE
 * order, the bind indexes (ordinal plus one) and the cursor offsets all follow this order. After
 * an insert, updateKeyAfterInsert writes the new row id into the entity.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.DBStatisticTotal;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class DBStatisticTotalDao extends AbstractDao<DBStatisticTotal, Long> {

    /**
     * Table name; it must match the quoted name in createTable and dropTable.
     */
    public static final String TABLENAME = "DBSTATISTIC_TOTAL";
    /** Properties of entity DBStatisticTotal. */
    public static class Properties {
        /**
         * Ordinals follow this table's own column order, so RecordId is 1 and UserId is 2, the
         * reverse of the other statistic tables; reads and binds must follow these numbers.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RecordId = new Property(1, Long.TYPE, "recordId", false, "RECORD_ID");
        public final static Property UserId = new Property(2, Long.class, "userId", false, "USER_ID");
        public final static Property TotalStatistic = new Property(3, String.class, "totalStatistic", false, "TOTAL_STATISTIC");
        public final static Property StartTime = new Property(4, Long.TYPE, "startTime", false, "START_TIME");
        public final static Property TotalTime = new Property(5, Long.TYPE, "totalTime", false, "TOTAL_TIME");
        public final static Property WorkModel = new Property(6, Integer.TYPE, "workModel", false, "WORK_MODEL");
        public final static Property UserSign = new Property(7, String.class, "userSign", false, "USER_SIGN");
        public final static Property IsDoctorReport = new Property(8, Integer.TYPE, "isDoctorReport", false, "IS_DOCTOR_REPORT");
        public final static Property ReportContent = new Property(9, String.class, "reportContent", false, "REPORT_CONTENT");
    }

    public DBStatisticTotalDao(DaoConfig config) {
        super(config);
    }

    public DBStatisticTotalDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true this adds "IF NOT EXISTS " before the quoted table name, so an
        // existing table is left untouched.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY on _id lets SQLite assign the id when NULL is inserted; TEXT columns
        // without NOT NULL accept missing strings.
        db.execSQL("CREATE TABLE " + constraint + "\"DBSTATISTIC_TOTAL\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"RECORD_ID\" INTEGER NOT NULL ," + // 1: recordId
                "\"USER_ID\" INTEGER," + // 2: userId
                "\"TOTAL_STATISTIC\" TEXT," + // 3: totalStatistic
                "\"START_TIME\" INTEGER NOT NULL ," + // 4: startTime
                "\"TOTAL_TIME\" INTEGER NOT NULL ," + // 5: totalTime
                "\"WORK_MODEL\" INTEGER NOT NULL ," + // 6: workModel
                "\"USER_SIGN\" TEXT," + // 7: userSign
                "\"IS_DOCTOR_REPORT\" INTEGER NOT NULL ," + // 8: isDoctorReport
                "\"REPORT_CONTENT\" TEXT);"); // 9: reportContent
    }


    /**
     * With ifExists true, dropping a table that is not there is not an error; with false, SQLite
     * reports one.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBSTATISTIC_TOTAL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DBStatisticTotal entity) {
        // Resets all ten parameters to NULL so that any nullable field skipped below is stored as
        // NULL, not as a value from an earlier bind.
        stmt.clearBindings();
        
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // recordId is primitive and NOT NULL, so it is always bound, at index 2 because its
        // ordinal is 1.
        stmt.bindLong(2, entity.getRecordId());
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(3, userId);
        }
 
        // Each of the three string fields is bound only when non-null; a null one leaves its
        // parameter NULL.
        String totalStatistic = entity.getTotalStatistic();
        if (totalStatistic != null) {
            stmt.bindString(4, totalStatistic);
        }
        stmt.bindLong(5, entity.getStartTime());
        stmt.bindLong(6, entity.getTotalTime());
        stmt.bindLong(7, entity.getWorkModel());
 
        String userSign = entity.getUserSign();
        if (userSign != null) {
            stmt.bindString(8, userSign);
        }
        // Bound as a long into an INTEGER NOT NULL column; readEntity reads it back with getInt.
        stmt.bindLong(9, entity.getIsDoctorReport());
 
        String reportContent = entity.getReportContent();
        if (reportContent != null) {
            stmt.bindString(10, reportContent);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DBStatisticTotal entity) {
        // Same ten bindings at the same indexes as the DatabaseStatement overload, for a raw
        // Android statement.
        stmt.clearBindings();
        
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getRecordId());
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(3, userId);
        }
 
        String totalStatistic = entity.getTotalStatistic();
        if (totalStatistic != null) {
            stmt.bindString(4, totalStatistic);
        }
        stmt.bindLong(5, entity.getStartTime());
        stmt.bindLong(6, entity.getTotalTime());
        stmt.bindLong(7, entity.getWorkModel());
 
        String userSign = entity.getUserSign();
        if (userSign != null) {
            stmt.bindString(8, userSign);
        }
        stmt.bindLong(9, entity.getIsDoctorReport());
 
        String reportContent = entity.getReportContent();
        if (reportContent != null) {
            stmt.bindString(10, reportContent);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the primary key at offset; a NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DBStatisticTotal readEntity(Cursor cursor, int offset) {
        // Reads ten consecutive columns from offset; for example, with offset 0, userId comes from
        // column 2 and reportContent from column 9. Nullable columns are checked with isNull
        // before reading.
        DBStatisticTotal entity = new DBStatisticTotal( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // recordId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // userId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // totalStatistic
            cursor.getLong(offset + 4), // startTime
            cursor.getLong(offset + 5), // totalTime
            cursor.getInt(offset + 6), // workModel
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // userSign
            cursor.getInt(offset + 8), // isDoctorReport
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // reportContent
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DBStatisticTotal entity, int offset) {
        // Overwrites every field of the existing entity, using the same column positions as the
        // constructing readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordId(cursor.getLong(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setTotalStatistic(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStartTime(cursor.getLong(offset + 4));
        entity.setTotalTime(cursor.getLong(offset + 5));
        entity.setWorkModel(cursor.getInt(offset + 6));
        entity.setUserSign(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setIsDoctorReport(cursor.getInt(offset + 8));
        entity.setReportContent(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(DBStatisticTotal entity, long rowId) {
        // Sets the entity's id to the row id SQLite generated and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DBStatisticTotal entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(DBStatisticTotal entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets the base class change the entity after insert, so updateKeyAfterInsert can fill in
        // its id.
        return true;
    }
    
}
