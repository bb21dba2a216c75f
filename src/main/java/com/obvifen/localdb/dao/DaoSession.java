package com.obvifen.localdb.dao;

import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.DBOfflineMeasurement;
import com.obvifen.localdb.model.DBRecord;
import com.obvifen.localdb.model.DBStatisticHR;
import com.obvifen.localdb.model.DBStatisticInterval;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.localdb.model.DBTrendHR;

import java.util.Map;

import org.a.a.a_2;
import org.a.a.c.d;
import org.a.a.c_2;
import org.a.a.d.a;

/**
 * Holds one DAO per entity. Every DAO is built with this session and with a per-session config.
 */
public class DaoSession extends c_2 {

    private final a dBFitPatchDaoConfig;
    private final a dBOfflineMeasurementDaoConfig;
    private final a dBRecordDaoConfig;
    private final a dBStatisticHRDaoConfig;
    private final a dBStatisticIntervalDaoConfig;
    private final a dBStatisticTotalDaoConfig;
    private final a dBTrendHRDaoConfig;

    private final DBFitPatchDao dBFitPatchDao;
    private final DBOfflineMeasurementDao dBOfflineMeasurementDao;
    private final DBRecordDao dBRecordDao;
    private final DBStatisticHRDao dBStatisticHRDao;
    private final DBStatisticIntervalDao dBStatisticIntervalDao;
    private final DBStatisticTotalDao dBStatisticTotalDao;
    private final DBTrendHRDao dBTrendHRDao;

    public DaoSession(org.a.a.b.a db, d identityScopeType, Map<Class<? extends a_2<?, ?>>, a>
            daoConfigMap) {
        super(db);

        // Map.get returns null for a DAO class missing from the map, and the chained a() then
        // throws NullPointerException. The field holds the value returned by a(), not the map
        // entry itself.
        dBFitPatchDaoConfig = daoConfigMap.get(DBFitPatchDao.class).a();
        dBFitPatchDaoConfig.a(identityScopeType);

        dBOfflineMeasurementDaoConfig = daoConfigMap.get(DBOfflineMeasurementDao.class).a();
        dBOfflineMeasurementDaoConfig.a(identityScopeType);

        dBRecordDaoConfig = daoConfigMap.get(DBRecordDao.class).a();
        dBRecordDaoConfig.a(identityScopeType);

        dBStatisticHRDaoConfig = daoConfigMap.get(DBStatisticHRDao.class).a();
        dBStatisticHRDaoConfig.a(identityScopeType);

        dBStatisticIntervalDaoConfig = daoConfigMap.get(DBStatisticIntervalDao.class).a();
        dBStatisticIntervalDaoConfig.a(identityScopeType);

        dBStatisticTotalDaoConfig = daoConfigMap.get(DBStatisticTotalDao.class).a();
        dBStatisticTotalDaoConfig.a(identityScopeType);

        dBTrendHRDaoConfig = daoConfigMap.get(DBTrendHRDao.class).a();
        dBTrendHRDaoConfig.a(identityScopeType);

        // DAOs are created only after all seven configs are set up. Each receives this session.
        dBFitPatchDao = new DBFitPatchDao(dBFitPatchDaoConfig, this);
        dBOfflineMeasurementDao = new DBOfflineMeasurementDao(dBOfflineMeasurementDaoConfig, this);
        dBRecordDao = new DBRecordDao(dBRecordDaoConfig, this);
        dBStatisticHRDao = new DBStatisticHRDao(dBStatisticHRDaoConfig, this);
        dBStatisticIntervalDao = new DBStatisticIntervalDao(dBStatisticIntervalDaoConfig, this);
        dBStatisticTotalDao = new DBStatisticTotalDao(dBStatisticTotalDaoConfig, this);
        dBTrendHRDao = new DBTrendHRDao(dBTrendHRDaoConfig, this);

        // Keyed by entity class. Every entity here must pair with its own DAO, and a new entity
        // needs a line in each block of this constructor.
        registerDao(DBFitPatch.class, dBFitPatchDao);
        registerDao(DBOfflineMeasurement.class, dBOfflineMeasurementDao);
        registerDao(DBRecord.class, dBRecordDao);
        registerDao(DBStatisticHR.class, dBStatisticHRDao);
        registerDao(DBStatisticInterval.class, dBStatisticIntervalDao);
        registerDao(DBStatisticTotal.class, dBStatisticTotalDao);
        registerDao(DBTrendHR.class, dBTrendHRDao);
    }
    
    public void clear() {
        // Calls c() on every config, so a DAO added to the session needs a line here too.
        dBFitPatchDaoConfig.c();
        dBOfflineMeasurementDaoConfig.c();
        dBRecordDaoConfig.c();
        dBStatisticHRDaoConfig.c();
        dBStatisticIntervalDaoConfig.c();
        dBStatisticTotalDaoConfig.c();
        dBTrendHRDaoConfig.c();
    }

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
