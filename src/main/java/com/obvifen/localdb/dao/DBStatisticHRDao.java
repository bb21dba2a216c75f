/*
 * Maps DBStatisticHR objects to rows of the DBSTATISTIC_HR table through greenDAO's AbstractDao,
 * using eight columns in this order: id, userId, recordId, nListNum, nMaxHR, nMinHR, nMeanHR,
 * nMeanST. Only id and userId may be NULL. The other six are NOT NULL and are bound and read as
 * plain numbers with no null check. Writes go through the bindValues overloads, whose parameter
 * index is the Properties ordinal plus one. Reads go through readKey and readEntity, whose cursor
 * position is the offset plus the ordinal. After an insert, updateKeyAfterInsert copies the
 * generated row id into the entity.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.DBStatisticHR;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** ECG心率统计数据库对应的字段操作管理类,包括数据库的读写操作 */
public class DBStatisticHRDao extends AbstractDao<DBStatisticHR, Long> {

    /**
     * Table name; it must match the quoted name in createTable and dropTable.
     */
    public static final String TABLENAME = "DBSTATISTIC_HR";
    /**
     * Column descriptors whose ordinals match the CREATE TABLE order. NListNum is a long here,
     * while the three heart-rate values are ints and NMeanST is a double stored as REAL.
     */
    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property UserId = new Property(1, Long.class, "userId", false, "USER_ID");
        public static final Property RecordId = new Property(2, Long.TYPE, "recordId", false, "RECORD_ID");
        public static final Property NListNum = new Property(3, Long.TYPE, "nListNum", false, "N_LIST_NUM");
        public static final Property NMaxHR = new Property(4, Integer.TYPE, "nMaxHR", false, "N_MAX_HR");
        public static final Property NMinHR = new Property(5, Integer.TYPE, "nMinHR", false, "N_MIN_HR");
        public static final Property NMeanHR = new Property(6, Integer.TYPE, "nMeanHR", false, "N_MEAN_HR");
        public static final Property NMeanST = new Property(7, Double.TYPE, "nMeanST", false, "N_MEAN_ST");
    }


    public DBStatisticHRDao(DaoConfig config) {
        super(config);
    }

    public DBStatisticHRDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // For ifNotExists false the text is empty, so the statement fails if the table already
        // exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id as INTEGER PRIMARY KEY lets SQLite generate the id whenever NULL is bound to it.
        db.execSQL("CREATE TABLE " + constraint + "\"DBSTATISTIC_HR\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"USER_ID\" INTEGER," + // 1: userId
                "\"RECORD_ID\" INTEGER NOT NULL ," + // 2: recordId
                "\"N_LIST_NUM\" INTEGER NOT NULL ," + // 3: nListNum
                "\"N_MAX_HR\" INTEGER NOT NULL ," + // 4: nMaxHR
                "\"N_MIN_HR\" INTEGER NOT NULL ," + // 5: nMinHR
                "\"N_MEAN_HR\" INTEGER NOT NULL ," + // 6: nMeanHR
                "\"N_MEAN_ST\" REAL NOT NULL );"); // 7: nMeanST
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBSTATISTIC_HR\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, DBStatisticHR entity) {
        // Resetting every parameter to NULL first means a null id or userId, which is simply not
        // bound, is written as NULL instead of a stale value.
        stmt.clearBindings();
        
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(2, userId);
        }
        // Primitive fields are bound unconditionally, matching their NOT NULL columns.
        stmt.bindLong(3, entity.getRecordId());
        stmt.bindLong(4, entity.getNListNum());
        stmt.bindLong(5, entity.getNMaxHR());
        stmt.bindLong(6, entity.getNMinHR());
        stmt.bindLong(7, entity.getNMeanHR());
        // The only floating-point field, so it uses bindDouble; the int heart rates widen to long
        // for bindLong.
        stmt.bindDouble(8, entity.getNMeanST());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DBStatisticHR entity) {
        // Same bindings as the DatabaseStatement overload, for a raw Android statement; keep both
        // in step when columns change.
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
        stmt.bindLong(5, entity.getNMaxHR());
        stmt.bindLong(6, entity.getNMinHR());
        stmt.bindLong(7, entity.getNMeanHR());
        stmt.bindDouble(8, entity.getNMeanST());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the primary key at offset; NULL yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBStatisticHR readEntity(Cursor cursor, int offset) {
        // Reads eight consecutive columns starting at offset; for example, with offset 0, nMeanST
        // comes from column 7. The getInt and getLong calls match the declared field types.
        DBStatisticHR entity = new DBStatisticHR( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // userId
            cursor.getLong(offset + 2), // recordId
            cursor.getLong(offset + 3), // nListNum
            cursor.getInt(offset + 4), // nMaxHR
            cursor.getInt(offset + 5), // nMinHR
            cursor.getInt(offset + 6), // nMeanHR
            cursor.getDouble(offset + 7) // nMeanST
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBStatisticHR entity, int offset) {
        // Overwrites every field of the given entity from the same columns, in the same order as
        // the constructing readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setRecordId(cursor.getLong(offset + 2));
        entity.setNListNum(cursor.getLong(offset + 3));
        entity.setNMaxHR(cursor.getInt(offset + 4));
        entity.setNMinHR(cursor.getInt(offset + 5));
        entity.setNMeanHR(cursor.getInt(offset + 6));
        entity.setNMeanST(cursor.getDouble(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DBStatisticHR entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DBStatisticHR entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(DBStatisticHR entity) {
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Lets the base class modify the entity after insert, which is how updateKeyAfterInsert
        // gets to set its id.
        return true;
    }
    
}
