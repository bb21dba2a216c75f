/*
 * Maps DBTrendHR objects to rows of a 32-column SQLite table for greenDAO: two nullable ids, the
 * record id, a list number and 28 histogram bins from hr_30 to hr_300 in steps of 10. Properties,
 * createTable, both bindValues overloads and both readEntity methods rely on one column order, in
 * which a property's ordinal is its cursor offset and the ordinal plus one is its bind index. The
 * id is also the SQLite rowid, so inserting with a null id lets SQLite choose it, and
 * updateKeyAfterInsert copies it back. Adding or moving a column means changing all of these
 * together.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.DBTrendHR;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Reads and writes rows of DBTREND_HR, the heart-rate histogram of a record (hr_30 to hr_300);
 * only id and userId may be null.
 */
public class DBTrendHRDao extends AbstractDao<DBTrendHR, Long> {

    /**
     * Must equal the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "DBTREND_HR";
    /**
     * Ordinals 0 to 31 give each column's position; for example, Hr_120 has ordinal 13, so it is
     * read at cursor offset+13 and bound at index 14. The fourth argument marks only Id as the
     * primary key, and the last argument is the SQL column name.
     */
    public static class Properties {
        /**
         * Long.class, unlike the Long.TYPE of RecordId, lets the id be null before the first
         * insert.
         */
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property UserId = new Property(1, Long.class, "userId", false, "USER_ID");
        /**
         * Long.TYPE makes recordId required: it is bound with no null check, and its column is NOT
         * NULL.
         */
        public static final Property RecordId = new Property(2, Long.TYPE, "recordId", false, "RECORD_ID");
        /**
         * nListNum is a long here and is read with getLong; DBStatisticInterval keeps its nListNum
         * as an int.
         */
        public static final Property NListNum = new Property(3, Long.TYPE, "nListNum", false, "N_LIST_NUM");
        /**
         * Integer.TYPE matches the getInt reads in readEntity; the names run from hr_30 to hr_300,
         * one per 10 BPM, so hr_300 is ordinal 31, the last column.
         */
        public static final Property Hr_30 = new Property(4, Integer.TYPE, "hr_30", false, "HR_30");
        public static final Property Hr_40 = new Property(5, Integer.TYPE, "hr_40", false, "HR_40");
        public static final Property Hr_50 = new Property(6, Integer.TYPE, "hr_50", false, "HR_50");
        public static final Property Hr_60 = new Property(7, Integer.TYPE, "hr_60", false, "HR_60");
        public static final Property Hr_70 = new Property(8, Integer.TYPE, "hr_70", false, "HR_70");
        public static final Property Hr_80 = new Property(9, Integer.TYPE, "hr_80", false, "HR_80");
        public static final Property Hr_90 = new Property(10, Integer.TYPE, "hr_90", false, "HR_90");
        public static final Property Hr_100 = new Property(11, Integer.TYPE, "hr_100", false, "HR_100");
        public static final Property Hr_110 = new Property(12, Integer.TYPE, "hr_110", false, "HR_110");
        public static final Property Hr_120 = new Property(13, Integer.TYPE, "hr_120", false, "HR_120");
        public static final Property Hr_130 = new Property(14, Integer.TYPE, "hr_130", false, "HR_130");
        public static final Property Hr_140 = new Property(15, Integer.TYPE, "hr_140", false, "HR_140");
        public static final Property Hr_150 = new Property(16, Integer.TYPE, "hr_150", false, "HR_150");
        public static final Property Hr_160 = new Property(17, Integer.TYPE, "hr_160", false, "HR_160");
        public static final Property Hr_170 = new Property(18, Integer.TYPE, "hr_170", false, "HR_170");
        public static final Property Hr_180 = new Property(19, Integer.TYPE, "hr_180", false, "HR_180");
        public static final Property Hr_190 = new Property(20, Integer.TYPE, "hr_190", false, "HR_190");
        public static final Property Hr_200 = new Property(21, Integer.TYPE, "hr_200", false, "HR_200");
        public static final Property Hr_210 = new Property(22, Integer.TYPE, "hr_210", false, "HR_210");
        public static final Property Hr_220 = new Property(23, Integer.TYPE, "hr_220", false, "HR_220");
        public static final Property Hr_230 = new Property(24, Integer.TYPE, "hr_230", false, "HR_230");
        public static final Property Hr_240 = new Property(25, Integer.TYPE, "hr_240", false, "HR_240");
        public static final Property Hr_250 = new Property(26, Integer.TYPE, "hr_250", false, "HR_250");
        public static final Property Hr_260 = new Property(27, Integer.TYPE, "hr_260", false, "HR_260");
        public static final Property Hr_270 = new Property(28, Integer.TYPE, "hr_270", false, "HR_270");
        public static final Property Hr_280 = new Property(29, Integer.TYPE, "hr_280", false, "HR_280");
        public static final Property Hr_290 = new Property(30, Integer.TYPE, "hr_290", false, "HR_290");
        /**
         * This is the last column; its ordinal 31 plus one gives 32, the highest bind index used
         * below.
         */
        public static final Property Hr_300 = new Property(31, Integer.TYPE, "hr_300", false, "HR_300");
    }


    public DBTrendHRDao(DaoConfig config) {
        super(config);
    }

    public DBTrendHRDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS, so calling it
        // on a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, which makes it the SQLite rowid; USER_ID is the only other
        // column without NOT NULL, matching the two boxed properties. Every column has to stay in
        // ordinal order because reads go by position.
        db.execSQL("CREATE TABLE " + constraint + "\"DBTREND_HR\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"USER_ID\" INTEGER," + // 1: userId
                "\"RECORD_ID\" INTEGER NOT NULL ," + // 2: recordId
                "\"N_LIST_NUM\" INTEGER NOT NULL ," + // 3: nListNum
                "\"HR_30\" INTEGER NOT NULL ," + // 4: hr_30
                "\"HR_40\" INTEGER NOT NULL ," + // 5: hr_40
                "\"HR_50\" INTEGER NOT NULL ," + // 6: hr_50
                "\"HR_60\" INTEGER NOT NULL ," + // 7: hr_60
                "\"HR_70\" INTEGER NOT NULL ," + // 8: hr_70
                "\"HR_80\" INTEGER NOT NULL ," + // 9: hr_80
                "\"HR_90\" INTEGER NOT NULL ," + // 10: hr_90
                "\"HR_100\" INTEGER NOT NULL ," + // 11: hr_100
                "\"HR_110\" INTEGER NOT NULL ," + // 12: hr_110
                "\"HR_120\" INTEGER NOT NULL ," + // 13: hr_120
                "\"HR_130\" INTEGER NOT NULL ," + // 14: hr_130
                "\"HR_140\" INTEGER NOT NULL ," + // 15: hr_140
                "\"HR_150\" INTEGER NOT NULL ," + // 16: hr_150
                "\"HR_160\" INTEGER NOT NULL ," + // 17: hr_160
                "\"HR_170\" INTEGER NOT NULL ," + // 18: hr_170
                "\"HR_180\" INTEGER NOT NULL ," + // 19: hr_180
                "\"HR_190\" INTEGER NOT NULL ," + // 20: hr_190
                "\"HR_200\" INTEGER NOT NULL ," + // 21: hr_200
                "\"HR_210\" INTEGER NOT NULL ," + // 22: hr_210
                "\"HR_220\" INTEGER NOT NULL ," + // 23: hr_220
                "\"HR_230\" INTEGER NOT NULL ," + // 24: hr_230
                "\"HR_240\" INTEGER NOT NULL ," + // 25: hr_240
                "\"HR_250\" INTEGER NOT NULL ," + // 26: hr_250
                "\"HR_260\" INTEGER NOT NULL ," + // 27: hr_260
                "\"HR_270\" INTEGER NOT NULL ," + // 28: hr_270
                "\"HR_280\" INTEGER NOT NULL ," + // 29: hr_280
                "\"HR_290\" INTEGER NOT NULL ," + // 30: hr_290
                "\"HR_300\" INTEGER NOT NULL );"); // 31: hr_300
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there raises an SQL error; pass true
        // where the table may not exist yet.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBTREND_HR\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, DBTrendHR entity) {
        // The compiled statement is reused across entities, so the old bindings are cleared first;
        // without this, an entity with a null id or userId would be written with the previous
        // entity's values.
        stmt.clearBindings();
        
        // A null id leaves parameter 1 unbound, that is NULL, so on insert SQLite assigns the next
        // rowid.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // A null userId stays NULL in USER_ID, which the table allows.
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(2, userId);
        }
        // Bind indexes are 1-based, so each one is the property ordinal plus one: recordId,
        // ordinal 2, goes to index 3.
        stmt.bindLong(3, entity.getRecordId());
        stmt.bindLong(4, entity.getNListNum());
        // bindLong widens the int bins to long; SQLite stores them as INTEGER either way.
        stmt.bindLong(5, entity.getHr_30());
        stmt.bindLong(6, entity.getHr_40());
        stmt.bindLong(7, entity.getHr_50());
        stmt.bindLong(8, entity.getHr_60());
        stmt.bindLong(9, entity.getHr_70());
        stmt.bindLong(10, entity.getHr_80());
        stmt.bindLong(11, entity.getHr_90());
        stmt.bindLong(12, entity.getHr_100());
        stmt.bindLong(13, entity.getHr_110());
        stmt.bindLong(14, entity.getHr_120());
        stmt.bindLong(15, entity.getHr_130());
        stmt.bindLong(16, entity.getHr_140());
        stmt.bindLong(17, entity.getHr_150());
        stmt.bindLong(18, entity.getHr_160());
        stmt.bindLong(19, entity.getHr_170());
        stmt.bindLong(20, entity.getHr_180());
        stmt.bindLong(21, entity.getHr_190());
        stmt.bindLong(22, entity.getHr_200());
        stmt.bindLong(23, entity.getHr_210());
        stmt.bindLong(24, entity.getHr_220());
        stmt.bindLong(25, entity.getHr_230());
        stmt.bindLong(26, entity.getHr_240());
        stmt.bindLong(27, entity.getHr_250());
        stmt.bindLong(28, entity.getHr_260());
        stmt.bindLong(29, entity.getHr_270());
        stmt.bindLong(30, entity.getHr_280());
        stmt.bindLong(31, entity.getHr_290());
        // Index 32 is the last parameter, matching the 32 columns of the table.
        stmt.bindLong(32, entity.getHr_300());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DBTrendHR entity) {
        // Makes the same bindings for the platform SQLiteStatement type; any change to the
        // DatabaseStatement overload above has to be repeated here, or the two paths will write
        // different rows.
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
        stmt.bindLong(5, entity.getHr_30());
        stmt.bindLong(6, entity.getHr_40());
        stmt.bindLong(7, entity.getHr_50());
        stmt.bindLong(8, entity.getHr_60());
        stmt.bindLong(9, entity.getHr_70());
        stmt.bindLong(10, entity.getHr_80());
        stmt.bindLong(11, entity.getHr_90());
        stmt.bindLong(12, entity.getHr_100());
        stmt.bindLong(13, entity.getHr_110());
        stmt.bindLong(14, entity.getHr_120());
        stmt.bindLong(15, entity.getHr_130());
        stmt.bindLong(16, entity.getHr_140());
        stmt.bindLong(17, entity.getHr_150());
        stmt.bindLong(18, entity.getHr_160());
        stmt.bindLong(19, entity.getHr_170());
        stmt.bindLong(20, entity.getHr_180());
        stmt.bindLong(21, entity.getHr_190());
        stmt.bindLong(22, entity.getHr_200());
        stmt.bindLong(23, entity.getHr_210());
        stmt.bindLong(24, entity.getHr_220());
        stmt.bindLong(25, entity.getHr_230());
        stmt.bindLong(26, entity.getHr_240());
        stmt.bindLong(27, entity.getHr_250());
        stmt.bindLong(28, entity.getHr_260());
        stmt.bindLong(29, entity.getHr_270());
        stmt.bindLong(30, entity.getHr_280());
        stmt.bindLong(31, entity.getHr_290());
        stmt.bindLong(32, entity.getHr_300());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only column 0 from where this entity's columns start; isNull is checked first, so
        // a NULL id comes back as null rather than as a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBTrendHR readEntity(Cursor cursor, int offset) {
        // The arguments are passed in column order, id first and hr_300 last, so the DBTrendHR
        // constructor's parameter order has to match the table. offset is where this entity's
        // columns begin in the cursor row, 0 unless other columns come before them.
        DBTrendHR entity = new DBTrendHR( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // userId
            cursor.getLong(offset + 2), // recordId
            cursor.getLong(offset + 3), // nListNum
            cursor.getInt(offset + 4), // hr_30
            cursor.getInt(offset + 5), // hr_40
            cursor.getInt(offset + 6), // hr_50
            cursor.getInt(offset + 7), // hr_60
            cursor.getInt(offset + 8), // hr_70
            cursor.getInt(offset + 9), // hr_80
            cursor.getInt(offset + 10), // hr_90
            cursor.getInt(offset + 11), // hr_100
            cursor.getInt(offset + 12), // hr_110
            cursor.getInt(offset + 13), // hr_120
            cursor.getInt(offset + 14), // hr_130
            cursor.getInt(offset + 15), // hr_140
            cursor.getInt(offset + 16), // hr_150
            cursor.getInt(offset + 17), // hr_160
            cursor.getInt(offset + 18), // hr_170
            cursor.getInt(offset + 19), // hr_180
            cursor.getInt(offset + 20), // hr_190
            cursor.getInt(offset + 21), // hr_200
            cursor.getInt(offset + 22), // hr_210
            cursor.getInt(offset + 23), // hr_220
            cursor.getInt(offset + 24), // hr_230
            cursor.getInt(offset + 25), // hr_240
            cursor.getInt(offset + 26), // hr_250
            cursor.getInt(offset + 27), // hr_260
            cursor.getInt(offset + 28), // hr_270
            cursor.getInt(offset + 29), // hr_280
            cursor.getInt(offset + 30), // hr_290
            cursor.getInt(offset + 31) // hr_300
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBTrendHR entity, int offset) {
        // Fills an existing entity instead of creating one, using the same offsets as the
        // constructor form; the two have to change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // USER_ID is the only other nullable column, so it is the only other one read through
        // isNull.
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        // RECORD_ID and the later columns are NOT NULL, so they are read without an isNull check.
        entity.setRecordId(cursor.getLong(offset + 2));
        entity.setNListNum(cursor.getLong(offset + 3));
        entity.setHr_30(cursor.getInt(offset + 4));
        entity.setHr_40(cursor.getInt(offset + 5));
        entity.setHr_50(cursor.getInt(offset + 6));
        entity.setHr_60(cursor.getInt(offset + 7));
        entity.setHr_70(cursor.getInt(offset + 8));
        entity.setHr_80(cursor.getInt(offset + 9));
        entity.setHr_90(cursor.getInt(offset + 10));
        entity.setHr_100(cursor.getInt(offset + 11));
        entity.setHr_110(cursor.getInt(offset + 12));
        entity.setHr_120(cursor.getInt(offset + 13));
        entity.setHr_130(cursor.getInt(offset + 14));
        entity.setHr_140(cursor.getInt(offset + 15));
        entity.setHr_150(cursor.getInt(offset + 16));
        entity.setHr_160(cursor.getInt(offset + 17));
        entity.setHr_170(cursor.getInt(offset + 18));
        entity.setHr_180(cursor.getInt(offset + 19));
        entity.setHr_190(cursor.getInt(offset + 20));
        entity.setHr_200(cursor.getInt(offset + 21));
        entity.setHr_210(cursor.getInt(offset + 22));
        entity.setHr_220(cursor.getInt(offset + 23));
        entity.setHr_230(cursor.getInt(offset + 24));
        entity.setHr_240(cursor.getInt(offset + 25));
        entity.setHr_250(cursor.getInt(offset + 26));
        entity.setHr_260(cursor.getInt(offset + 27));
        entity.setHr_270(cursor.getInt(offset + 28));
        entity.setHr_280(cursor.getInt(offset + 29));
        entity.setHr_290(cursor.getInt(offset + 30));
        entity.setHr_300(cursor.getInt(offset + 31));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DBTrendHR entity, long rowId) {
        // The rowId from the insert is the _id value, since that column is the rowid; storing it
        // in the entity lets later updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DBTrendHR entity) {
        // Returns null both for a null entity and for one that has not been inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(DBTrendHR entity) {
        // True once the entity has an id, as after an insert through updateKeyAfterInsert; an
        // entity built with a null id reports false.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Allows update calls for this entity type; updates find the row by its id key.
        return true;
    }
    
}
