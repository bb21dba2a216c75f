/*
 * Maps DBFitPatch entities to the DBFIT_PATCH SQLite table for greenDAO, turning each of fourteen
 * fields into one column and back. Properties, the CREATE TABLE text, the bind methods and the
 * cursor readers all use one column order, from id at 0 to ledSwitch at 13. Bind parameters run
 * one higher because SQLite parameters start at 1. The base AbstractDao calls bindValues when
 * writing and readEntity or readKey when reading a query result. After an insert it calls
 * updateKeyAfterInsert, so the generated row id is written back to the entity.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.DBFitPatch;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class DBFitPatchDao extends AbstractDao<DBFitPatch, Long> {

    /**
     * Table name shared with the SQL in createTable and dropTable; the literal there must change
     * together with this constant.
     */
    public static final String TABLENAME = "DBFIT_PATCH";

    /**
     * Properties of entity DBFitPatch.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal used in readEntity, and true marks _id as the
         * primary key; the last argument is the SQL column name used by query conditions.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SerialNumber = new Property(1, String.class, "serialNumber", false, "SERIAL_NUMBER");
        public final static Property DeviceAdress = new Property(2, String.class, "deviceAdress", false, "DEVICE_ADRESS");
        public final static Property UsedTime = new Property(3, Long.class, "usedTime", false, "USED_TIME");
        public final static Property DeviceName = new Property(4, String.class, "deviceName", false, "DEVICE_NAME");
        public final static Property FirmwareVersion = new Property(5, String.class, "firmwareVersion", false, "FIRMWARE_VERSION");
        public final static Property Model = new Property(6, String.class, "model", false, "MODEL");
        public final static Property EcgType = new Property(7, Integer.class, "ecgType", false, "ECG_TYPE");
        public final static Property EcgResolution = new Property(8, Integer.class, "ecgResolution", false, "ECG_RESOLUTION");
        public final static Property EcgSampeRate = new Property(9, Integer.class, "ecgSampeRate", false, "ECG_SAMPE_RATE");
        /**
         * The column name is ECG_PACESTATE, without an underscore before STATE, and createTable
         * uses the same spelling.
         */
        public final static Property EcgPACEState = new Property(10, Integer.class, "ecgPACEState", false, "ECG_PACESTATE");
        /**
         * Stored as an INTEGER column though the Java type is Byte, so bindValues widens it to a
         * long and readEntity narrows it back.
         */
        public final static Property EcgFilterStrength = new Property(11, Byte.class, "ecgFilterStrength", false, "ECG_FILTER_STRENGTH");
        public final static Property WorkModel = new Property(12, Integer.class, "workModel", false, "WORK_MODEL");
        public final static Property LedSwitch = new Property(13, Integer.class, "ledSwitch", false, "LED_SWITCH");
    }


    public DBFitPatchDao(DaoConfig config) {
        super(config);
    }

    public DBFitPatchDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY, so an insert with no bound id makes SQLite assign the row
        // id; every other column allows NULL, matching the boxed field types.
        db.execSQL("CREATE TABLE " + constraint + "\"DBFIT_PATCH\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SERIAL_NUMBER\" TEXT," + // 1: serialNumber
                "\"DEVICE_ADRESS\" TEXT," + // 2: deviceAdress
                "\"USED_TIME\" INTEGER," + // 3: usedTime
                "\"DEVICE_NAME\" TEXT," + // 4: deviceName
                "\"FIRMWARE_VERSION\" TEXT," + // 5: firmwareVersion
                "\"MODEL\" TEXT," + // 6: model
                "\"ECG_TYPE\" INTEGER," + // 7: ecgType
                "\"ECG_RESOLUTION\" INTEGER," + // 8: ecgResolution
                "\"ECG_SAMPE_RATE\" INTEGER," + // 9: ecgSampeRate
                "\"ECG_PACESTATE\" INTEGER," + // 10: ecgPACEState
                "\"ECG_FILTER_STRENGTH\" INTEGER," + // 11: ecgFilterStrength
                "\"WORK_MODEL\" INTEGER," + // 12: workModel
                "\"LED_SWITCH\" INTEGER);"); // 13: ledSwitch
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists adds IF EXISTS so dropping a missing table is not an error; without it the
        // statement fails when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBFIT_PATCH\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, DBFitPatch entity) {
        // Clearing first makes every parameter NULL, so a null field is written as SQL NULL
        // instead of keeping a value bound earlier to the same statement.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id is left unbound, so on insert SQLite generates the key and
        // updateKeyAfterInsert copies it back.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String serialNumber = entity.getSerialNumber();
        if (serialNumber != null) {
            stmt.bindString(2, serialNumber);
        }

        String deviceAdress = entity.getDeviceAdress();
        if (deviceAdress != null) {
            stmt.bindString(3, deviceAdress);
        }

        Long usedTime = entity.getUsedTime();
        if (usedTime != null) {
            stmt.bindLong(4, usedTime);
        }

        String deviceName = entity.getDeviceName();
        if (deviceName != null) {
            stmt.bindString(5, deviceName);
        }

        String firmwareVersion = entity.getFirmwareVersion();
        if (firmwareVersion != null) {
            stmt.bindString(6, firmwareVersion);
        }

        String model = entity.getModel();
        if (model != null) {
            stmt.bindString(7, model);
        }

        Integer ecgType = entity.getEcgType();
        if (ecgType != null) {
            stmt.bindLong(8, ecgType);
        }

        Integer ecgResolution = entity.getEcgResolution();
        if (ecgResolution != null) {
            stmt.bindLong(9, ecgResolution);
        }

        Integer ecgSampeRate = entity.getEcgSampeRate();
        if (ecgSampeRate != null) {
            stmt.bindLong(10, ecgSampeRate);
        }

        Integer ecgPACEState = entity.getEcgPACEState();
        if (ecgPACEState != null) {
            stmt.bindLong(11, ecgPACEState);
        }

        Byte ecgFilterStrength = entity.getEcgFilterStrength();
        if (ecgFilterStrength != null) {
            // A Byte is sign-extended to long: a value of -3 is stored as -3, not as 253.
            stmt.bindLong(12, ecgFilterStrength);
        }

        Integer workModel = entity.getWorkModel();
        if (workModel != null) {
            stmt.bindLong(13, workModel);
        }

        Integer ledSwitch = entity.getLedSwitch();
        if (ledSwitch != null) {
            stmt.bindLong(14, ledSwitch);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DBFitPatch entity) {
        // Same bindings as the DatabaseStatement version, in the same order, for a plain Android
        // SQLiteStatement; a column change must be made in both methods.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String serialNumber = entity.getSerialNumber();
        if (serialNumber != null) {
            stmt.bindString(2, serialNumber);
        }

        String deviceAdress = entity.getDeviceAdress();
        if (deviceAdress != null) {
            stmt.bindString(3, deviceAdress);
        }

        Long usedTime = entity.getUsedTime();
        if (usedTime != null) {
            stmt.bindLong(4, usedTime);
        }

        String deviceName = entity.getDeviceName();
        if (deviceName != null) {
            stmt.bindString(5, deviceName);
        }

        String firmwareVersion = entity.getFirmwareVersion();
        if (firmwareVersion != null) {
            stmt.bindString(6, firmwareVersion);
        }

        String model = entity.getModel();
        if (model != null) {
            stmt.bindString(7, model);
        }

        Integer ecgType = entity.getEcgType();
        if (ecgType != null) {
            stmt.bindLong(8, ecgType);
        }

        Integer ecgResolution = entity.getEcgResolution();
        if (ecgResolution != null) {
            stmt.bindLong(9, ecgResolution);
        }

        Integer ecgSampeRate = entity.getEcgSampeRate();
        if (ecgSampeRate != null) {
            stmt.bindLong(10, ecgSampeRate);
        }

        Integer ecgPACEState = entity.getEcgPACEState();
        if (ecgPACEState != null) {
            stmt.bindLong(11, ecgPACEState);
        }

        Byte ecgFilterStrength = entity.getEcgFilterStrength();
        if (ecgFilterStrength != null) {
            stmt.bindLong(12, ecgFilterStrength);
        }

        Integer workModel = entity.getWorkModel();
        if (workModel != null) {
            stmt.bindLong(13, workModel);
        }

        Integer ledSwitch = entity.getLedSwitch();
        if (ledSwitch != null) {
            stmt.bindLong(14, ledSwitch);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor, so the id is read at
        // offset + 0; a NULL id gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public DBFitPatch readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, because getLong or getInt on a NULL column
        // returns 0 in SQLite and would turn a missing value into a real zero.
        DBFitPatch entity = new DBFitPatch(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // serialNumber
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // deviceAdress
                cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // usedTime
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // deviceName
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // firmwareVersion
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // model
                cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // ecgType
                cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // ecgResolution
                cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // ecgSampeRate
                cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // ecgPACEState
                cursor.isNull(offset + 11) ? null : (byte) cursor.getShort(offset + 11), // ecgFilterStrength
                cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // workModel
                cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13) // ledSwitch
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, DBFitPatch entity, int offset) {
        // Fills an existing entity in place with the same column order and null checks as the
        // constructing readEntity, so both must be kept in step.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSerialNumber(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDeviceAdress(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUsedTime(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setDeviceName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFirmwareVersion(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setModel(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setEcgType(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setEcgResolution(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setEcgSampeRate(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setEcgPACEState(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        // The INTEGER is read as a short and cast to byte, keeping only the low eight bits: a
        // stored 200 would come back as -56, while values from -128 to 127 round-trip unchanged.
        entity.setEcgFilterStrength(cursor.isNull(offset + 11) ? null : (byte) cursor.getShort(offset + 11));
        entity.setWorkModel(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setLedSwitch(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(DBFitPatch entity, long rowId) {
        // Writes the SQLite row id back into the entity after insert, so the same object can then
        // be updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(DBFitPatch entity) {
        // Tolerates a null entity by returning null, whereas hasKey below dereferences the entity
        // and needs a non-null one.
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
    public boolean hasKey(DBFitPatch entity) {
        // A null id means the entity has not been stored yet, which is how save chooses between
        // insert and update.
        return entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        // Tells the base DAO these entities may be changed in place, which the setter-based
        // readEntity and the key write-back rely on.
        return true;
    }
}
