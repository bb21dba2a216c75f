/*
 * Ties seven greenDAO DAO classes into a single schema at version 1. Static helpers create or drop
 * every table in a fixed order. The open helpers run these helpers when Android opens the database
 * file. The constructor registers each DAO class so that sessions can be built from the collected
 * configs. The usual path is newDevSession: it opens a writable database through DevOpenHelper,
 * wraps it in a DaoMaster and returns a session. DevOpenHelper handles any version change by
 * dropping every table and recreating it, so stored rows do not survive an upgrade.
 */
package com.obvifen.localdb.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * This value goes to both the open helpers and AbstractDaoMaster. Raising it makes an existing
     * database go through onUpgrade, which under DevOpenHelper wipes all seven tables.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // Passing ifNotExists as true lets this run on a database that already has some of the
        // tables. onCreate passes false because the file has just been created.
        DBFitPatchDao.createTable(db, ifNotExists);
        DBOfflineMeasurementDao.createTable(db, ifNotExists);
        DBRecordDao.createTable(db, ifNotExists);
        DBStatisticHRDao.createTable(db, ifNotExists);
        DBStatisticIntervalDao.createTable(db, ifNotExists);
        DBStatisticTotalDao.createTable(db, ifNotExists);
        DBTrendHRDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        // Passing ifExists as true skips tables that are absent, which is what onUpgrade relies
        // on.
        DBFitPatchDao.dropTable(db, ifExists);
        DBOfflineMeasurementDao.dropTable(db, ifExists);
        DBRecordDao.dropTable(db, ifExists);
        DBStatisticHRDao.dropTable(db, ifExists);
        DBStatisticIntervalDao.dropTable(db, ifExists);
        DBStatisticTotalDao.dropTable(db, ifExists);
        DBTrendHRDao.dropTable(db, ifExists);
    }

    /** Opens the database with a DevOpenHelper and returns a new session. */
    public static DaoSession newDevSession(Context context, String name) {
        // getWritableDb opens or creates the file and runs onCreate or onUpgrade first when
        // needed.
        Database db = new DevOpenHelper(context, name).getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }
    
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Dropping has to come first. onCreate calls createAllTables with ifNotExists false,
            // so it would fail on any table still present.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    /**
     * Each registerDaoClass adds that DAO's metadata to daoConfigMap. DaoSession looks up all
     * seven classes by name, so leaving one out here makes session construction throw.
     */
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(DBFitPatchDao.class);
        registerDaoClass(DBOfflineMeasurementDao.class);
        registerDaoClass(DBRecordDao.class);
        registerDaoClass(DBStatisticHRDao.class);
        registerDaoClass(DBStatisticIntervalDao.class);
        registerDaoClass(DBStatisticTotalDao.class);
        registerDaoClass(DBTrendHRDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // The Session identity scope is the default. With it, entities loaded with the same key
        // inside one session come back as the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
