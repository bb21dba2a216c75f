/*
 * Maps DBOfflineMeasurement entities to the DBOFFLINE_MEASUREMENT table for greenDAO, with one
 * column for each of seven fields. Properties, createTable, both bindValues methods and both
 * readEntity methods follow the same order, from id at 0 through startTime at 6. Bind parameters
 * run one higher. Type and status are the only required columns; the rest may be NULL and are
 * mapped to null. After an insert, updateKeyAfterInsert puts the generated row id into the entity.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.DBOfflineMeasurement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class DBOfflineMeasurementDao extends AbstractDao<DBOfflineMeasurement, Long> {

    public static final String TABLENAME = "DBOFFLINE_MEASUREMENT";

    /**
     * Properties of entity DBOfflineMeasurement.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, Long.class, "userId", false, "USER_ID");
        public final static Property EcgId = new Property(2, Long.class, "ecgId", false, "ECG_ID");
        /**
         * Declared with int.class rather than a boxed type, so this property and Status cannot
         * hold null and the column is created NOT NULL.
         */
        public final static Property Type = new Property(3, int.class, "type", false, "TYPE");
        public final static Property Status = new Property(4, int.class, "status", false, "STATUS");
        public final static Property DeviceAdress = new Property(5, String.class, "deviceAdress", false, "DEVICE_ADRESS");
        public final static Property StartTime = new Property(6, Long.class, "startTime", false, "START_TIME");
    }


    public DBOfflineMeasurementDao(DaoConfig config) {
        super(config);
    }

    public DBOfflineMeasurementDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists true adds IF NOT EXISTS, letting the call run on a database that already has
        // the table.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // NOT NULL on TYPE and STATUS makes SQLite reject a row without them; the key column gets
        // a generated value when no id is bound.
        db.execSQL("CREATE TABLE " + constraint + "\"DBOFFLINE_MEASUREMENT\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"USER_ID\" INTEGER," + // 1: userId
                "\"ECG_ID\" INTEGER," + // 2: ecgId
                "\"TYPE\" INTEGER NOT NULL ," + // 3: type
                "\"STATUS\" INTEGER NOT NULL ," + // 4: status
                "\"DEVICE_ADRESS\" TEXT," + // 5: deviceAdress
                "\"START_TIME\" INTEGER);"); // 6: startTime
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // Without ifExists the DROP fails when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBOFFLINE_MEASUREMENT\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, DBOfflineMeasurement entity) {
        // Resets all parameters to NULL so any null field below stays NULL in the written row.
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
        // Type and status are bound without a null check, always at parameters 4 and 5, which
        // keeps the NOT NULL columns filled.
        stmt.bindLong(4, entity.getType());
        stmt.bindLong(5, entity.getStatus());

        String deviceAdress = entity.getDeviceAdress();
        if (deviceAdress != null) {
            stmt.bindString(6, deviceAdress);
        }

        Long startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(7, startTime);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DBOfflineMeasurement entity) {
        // Mirror of the DatabaseStatement binding for Android's SQLiteStatement; both must list
        // the columns in the same order.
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
        stmt.bindLong(4, entity.getType());
        stmt.bindLong(5, entity.getStatus());

        String deviceAdress = entity.getDeviceAdress();
        if (deviceAdress != null) {
            stmt.bindString(6, deviceAdress);
        }

        Long startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(7, startTime);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first of this entity's columns, starting at offset; NULL gives a
        // null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public DBOfflineMeasurement readEntity(Cursor cursor, int offset) {
        // Type and status at offset + 3 and offset + 4 are read without isNull because the schema
        // forbids NULL there; every other column maps NULL to null.
        DBOfflineMeasurement entity = new DBOfflineMeasurement(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // userId
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // ecgId
                cursor.getInt(offset + 3), // type
                cursor.getInt(offset + 4), // status
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // deviceAdress
                cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // startTime
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, DBOfflineMeasurement entity, int offset) {
        // Overwrites each field of the given entity from the cursor, using the same positions as
        // the constructor-based readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setEcgId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setType(cursor.getInt(offset + 3));
        entity.setStatus(cursor.getInt(offset + 4));
        entity.setDeviceAdress(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setStartTime(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(DBOfflineMeasurement entity, long rowId) {
        // Stores the row id SQLite assigned, so a later update or delete of this object targets
        // the new row.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(DBOfflineMeasurement entity) {
        // Returns null for a null entity instead of failing, unlike hasKey.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public boolean hasKey(DBOfflineMeasurement entity) {
        // A null id means not yet inserted, so save performs an insert.
        return entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
