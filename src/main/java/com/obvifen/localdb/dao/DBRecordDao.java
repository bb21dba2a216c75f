/*
 * Maps DBRecord objects to and from rows of the DBRECORD SQLite table through greenDAO's
 * AbstractDao. The static createTable and dropTable methods build and remove the schema. The two
 * bindValues overloads copy an entity's six fields into statement parameters for writes, and
 * readKey and the readEntity methods copy cursor columns back out. All of them share one column
 * order, id, userId, ecgId, initOffset, uploaded, uploadTime, used by the Properties ordinals, the
 * CREATE TABLE list, the bind indexes (ordinal plus one) and the cursor offsets. After an insert,
 * the base class passes the new row id to updateKeyAfterInsert, which writes it back into the
 * entity.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.DBRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** ECG记录数据库对应的字段操作管理类,包括数据库的读写操作 */
public class DBRecordDao extends AbstractDao<DBRecord, Long> {
    /**
     * Table name; it must match the quoted name used in createTable and dropTable.
     */
    public static final String TABLENAME = "DBRECORD";
    /**
     * Column descriptors used to build queries. Each ordinal is the column's position in the table
     * and in a cursor row. Wrapper types such as Long.class mark the nullable columns, and
     * primitive types mark the NOT NULL ones.
     */
    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property UserId = new Property(1, Long.class, "userId", false, "USER_ID");
        public static final Property EcgId = new Property(2, Long.class, "ecgId", false, "ECG_ID");
        public static final Property InitOffset = new Property(3, Integer.TYPE, "initOffset", false, "INIT_OFFSET");
        public static final Property Uploaded = new Property(4, Boolean.TYPE, "uploaded", false, "UPLOADED");
        public static final Property UploadTime = new Property(5, Long.TYPE, "uploadTime", false, "UPLOAD_TIME");
    }

    public DBRecordDao(DaoConfig config) {
        super(config);
    }

    public DBRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "DBRECORD" (...),
        // so running it against an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is an INTEGER PRIMARY KEY, so inserting NULL there makes SQLite assign the next row
        // id.
        db.execSQL("CREATE TABLE " + constraint + "\"DBRECORD\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"USER_ID\" INTEGER," + // 1: userId
                "\"ECG_ID\" INTEGER," + // 2: ecgId
                "\"INIT_OFFSET\" INTEGER NOT NULL ," + // 3: initOffset
                "\"UPLOADED\" INTEGER NOT NULL ," + // 4: uploaded
                "\"UPLOAD_TIME\" INTEGER NOT NULL );"); // 5: uploadTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBRECORD\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, DBRecord entity) {
        // Clearing first resets every parameter to NULL. A field skipped below because it is null
        // is then written as NULL rather than keeping a value left from an earlier entity bound to
        // this reused statement.
        stmt.clearBindings();
        
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(2, userId);
        }
 
        Long ecgId = entity.getEcgId();
        if (ecgId != null) {
            stmt.bindLong(3, ecgId);
        }
        stmt.bindLong(4, entity.getInitOffset());
        // The boolean is stored as 1 or 0 in an INTEGER column; readEntity turns any non-zero
        // value back into true.
        stmt.bindLong(5, entity.getUploaded() ? 1L: 0L);
        stmt.bindLong(6, entity.getUploadTime());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DBRecord entity) {
        // Binds the same values at the same indexes as the DatabaseStatement overload, here for a
        // raw Android statement; the two must stay in step.
        stmt.clearBindings();
        
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(2, userId);
        }
 
        Long ecgId = entity.getEcgId();
        if (ecgId != null) {
            stmt.bindLong(3, ecgId);
        }
        stmt.bindLong(4, entity.getInitOffset());
        stmt.bindLong(5, entity.getUploaded() ? 1L: 0L);
        stmt.bindLong(6, entity.getUploadTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the column at offset itself; a NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBRecord readEntity(Cursor cursor, int offset) {
        // Reads six consecutive columns starting at offset. With offset 3, id comes from cursor
        // column 3 and uploadTime from column 8. Only the three Long fields are checked for NULL.
        DBRecord entity = new DBRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // ecgId
            cursor.getInt(offset + 3), // initOffset
            cursor.getShort(offset + 4) != 0, // uploaded
            cursor.getLong(offset + 5) // uploadTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBRecord entity, int offset) {
        // Refills an existing entity in place, using the same column mapping as the constructing
        // readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setEcgId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setInitOffset(cursor.getInt(offset + 3));
        entity.setUploaded(cursor.getShort(offset + 4) != 0);
        entity.setUploadTime(cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DBRecord entity, long rowId) {
        // Stores SQLite's generated row id as the entity's id, so a later update or delete
        // addresses the same row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DBRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(DBRecord entity) {
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Tells the base class that the entity may be changed after insert, which is what lets
        // updateKeyAfterInsert set the id.
        return true;
    }
    
}
