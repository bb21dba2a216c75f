/*
 * Holds one instance of each of the seven DAOs for a single greenDAO session. The constructor
 * takes the config map gathered by DaoMaster and copies each config. It gives each copy an
 * identity scope of the requested type and builds a DAO on it. It then registers that DAO under
 * its entity class, so the base session's generic calls such as insert or load can route an entity
 * to the right DAO. Each session works on its own config copies, so identity caches belong to one
 * session and clear() empties only this session's caches.
 */
package com.obvifen.localdb.dao;

import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.DBOfflineMeasurement;
import com.obvifen.localdb.model.DBRecord;
import com.obvifen.localdb.model.DBStatisticHR;
import com.obvifen.localdb.model.DBStatisticInterval;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.localdb.model.DBTrendHR;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    /**
     * These configs are kept next to the DAOs because clear() reaches each identity cache through
     * them.
     */
    private final DaoConfig dBFitPatchDaoConfig;
    private final DaoConfig dBOfflineMeasurementDaoConfig;
    private final DaoConfig dBRecordDaoConfig;
    private final DaoConfig dBStatisticHRDaoConfig;
    private final DaoConfig dBStatisticIntervalDaoConfig;
    private final DaoConfig dBStatisticTotalDaoConfig;
    private final DaoConfig dBTrendHRDaoConfig;

    /**
     * Each DAO is built once in the constructor. Every getter call returns that same instance.
     */
    private final DBFitPatchDao dBFitPatchDao;
    private final DBOfflineMeasurementDao dBOfflineMeasurementDao;
    private final DBRecordDao dBRecordDao;
    private final DBStatisticHRDao dBStatisticHRDao;
    private final DBStatisticIntervalDao dBStatisticIntervalDao;
    private final DBStatisticTotalDao dBStatisticTotalDao;
    private final DBTrendHRDao dBTrendHRDao;

    public DaoSession(Database db, IdentityScopeType identityScopeType, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Map.get returns null for a DAO class missing from the map, and the chained clone() then
        // throws NullPointerException. The field holds the value returned by clone(), not the map
        // entry itself.
        dBFitPatchDaoConfig = daoConfigMap.get(DBFitPatchDao.class).clone();
        // The DAO constructor further down takes its identity scope from this config, so the scope
        // must be set before the DAO is created. With IdentityScopeType.None no cache is kept.
        dBFitPatchDaoConfig.initIdentityScope(identityScopeType);

        dBOfflineMeasurementDaoConfig = daoConfigMap.get(DBOfflineMeasurementDao.class).clone();
        dBOfflineMeasurementDaoConfig.initIdentityScope(identityScopeType);

        dBRecordDaoConfig = daoConfigMap.get(DBRecordDao.class).clone();
        dBRecordDaoConfig.initIdentityScope(identityScopeType);

        dBStatisticHRDaoConfig = daoConfigMap.get(DBStatisticHRDao.class).clone();
        dBStatisticHRDaoConfig.initIdentityScope(identityScopeType);

        dBStatisticIntervalDaoConfig = daoConfigMap.get(DBStatisticIntervalDao.class).clone();
        dBStatisticIntervalDaoConfig.initIdentityScope(identityScopeType);

        dBStatisticTotalDaoConfig = daoConfigMap.get(DBStatisticTotalDao.class).clone();
        dBStatisticTotalDaoConfig.initIdentityScope(identityScopeType);

        dBTrendHRDaoConfig = daoConfigMap.get(DBTrendHRDao.class).clone();
        dBTrendHRDaoConfig.initIdentityScope(identityScopeType);

        // All seven DAOs are created only after every config has its scope. Moving a DAO line
        // above its initIdentityScope call would leave that DAO without the chosen scope.
        dBFitPatchDao = new DBFitPatchDao(dBFitPatchDaoConfig, this);
        dBOfflineMeasurementDao = new DBOfflineMeasurementDao(dBOfflineMeasurementDaoConfig, this);
        dBRecordDao = new DBRecordDao(dBRecordDaoConfig, this);
        dBStatisticHRDao = new DBStatisticHRDao(dBStatisticHRDaoConfig, this);
        dBStatisticIntervalDao = new DBStatisticIntervalDao(dBStatisticIntervalDaoConfig, this);
        dBStatisticTotalDao = new DBStatisticTotalDao(dBStatisticTotalDaoConfig, this);
        dBTrendHRDao = new DBTrendHRDao(dBTrendHRDaoConfig, this);

        // Registration is keyed by entity class. For example, calling insert on the session with a
        // DBRecord is routed to dBRecordDao.
        registerDao(DBFitPatch.class, dBFitPatchDao);
        registerDao(DBOfflineMeasurement.class, dBOfflineMeasurementDao);
        registerDao(DBRecord.class, dBRecordDao);
        registerDao(DBStatisticHR.class, dBStatisticHRDao);
        registerDao(DBStatisticInterval.class, dBStatisticIntervalDao);
        registerDao(DBStatisticTotal.class, dBStatisticTotalDao);
        registerDao(DBTrendHR.class, dBTrendHRDao);
    }
    
    /**
     * After clear(), loading a key that was fetched earlier builds a new object instead of
     * returning the cached one.
     */
    public void clear() {
        // Calls clearIdentityScope() on every config, so a DAO added to the session needs a line here too.
        dBFitPatchDaoConfig.clearIdentityScope();
        dBOfflineMeasurementDaoConfig.clearIdentityScope();
        dBRecordDaoConfig.clearIdentityScope();
        dBStatisticHRDaoConfig.clearIdentityScope();
        dBStatisticIntervalDaoConfig.clearIdentityScope();
        dBStatisticTotalDaoConfig.clearIdentityScope();
        dBTrendHRDaoConfig.clearIdentityScope();
    }

    /**
     * The getters only expose the instances built in the constructor and never create new ones.
     */
    public DBFitPatchDao getDBFitPatchDao() {
        return dBFitPatchDao;
    }

    public DBOfflineMeasurementDao getDBOfflineMeasurementDao() {
        return dBOfflineMeasurementDao;
    }

    public DBRecordDao getDBRecordDao() {
        return dBRecordDao;
    }

    public DBStatisticHRDao getDBStatisticHRDao() {
        return dBStatisticHRDao;
    }

    public DBStatisticIntervalDao getDBStatisticIntervalDao() {
        return dBStatisticIntervalDao;
    }

    public DBStatisticTotalDao getDBStatisticTotalDao() {
        return dBStatisticTotalDao;
    }

    public DBTrendHRDao getDBTrendHRDao() {
        return dBTrendHRDao;
    }

}
