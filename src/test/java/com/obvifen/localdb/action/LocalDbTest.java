/*
 * Tests the local database helpers under Robolectric. Each test writes rows through static Ope
 * helpers that take the application Context, then reads them back by MAC, ECG id, record id or
 * user id. Two factories build patch-registry rows and packet-ledger rows with fixed values that
 * the assertions rely on. The last test checks that DbManager hands out one DaoSession per
 * database file name. It also checks that a session opened directly with DaoMaster.newDevSession
 * on the same name sees rows written elsewhere.
 */
package com.obvifen.localdb.action;

import android.content.Context;

import com.obvifen.localdb.dao.DaoMaster;
import com.obvifen.localdb.dao.DaoSession;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.DBOfflineMeasurement;
import com.obvifen.localdb.model.DBRecord;
import com.obvifen.localdb.model.DBStatisticHR;
import com.obvifen.localdb.model.DBStatisticInterval;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.localdb.model.DBTrendHR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalDbTest {
    /**
     * Robolectric's application, passed to every helper; the helpers open their database files
     * under it, so the tests read back what earlier calls wrote.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The serial is derived from the MAC, so "AA:01" gives "SN-AA:01", which the first test
     * asserts; filter strength 2 is read back as a Byte.
     */
    private static DBFitPatch patch(String mac, String name) {
        DBFitPatch p = new DBFitPatch();
        p.deviceAdress = mac;
        p.deviceName = name;
        p.serialNumber = "SN-" + mac;
        p.ecgFilterStrength = 2;
        return p;
    }

    /**
     * Every packet belongs to user 9, which the per-user pending query relies on; uploaded is left
     * unset and is read back as false in the last test.
     */
    private static DBRecord packet(long ecgId, int offset) {
        DBRecord r = new DBRecord();
        r.userId = 9L;
        r.ecgId = ecgId;
        r.initOffset = offset;
        return r;
    }

    @Test
    public void patchRegistryInsertsReadsUpdatesAndDeletesByMac() {
        // Two MACs are stored so that the delete further down can be shown to remove only the
        // matching row.
        FitpatchDaoOpe.insertData(context, patch("AA:01", "patch one"));
        FitpatchDaoOpe.insertData(context, patch("AA:02", "patch two"));

        DBFitPatch stored = FitpatchDaoOpe.queryForMac(context, "AA:01").get(0);
        assertEquals("SN-AA:01", stored.serialNumber);
        assertEquals(Byte.valueOf((byte) 2), stored.ecgFilterStrength);
        assertEquals(2, FitpatchDaoOpe.queryAll(context).size());

        // insertData is called again on a row that already exists; the next lines expect the
        // single AA:01 row to be updated rather than duplicated.
        stored.setLedSwitch(1);
        FitpatchDaoOpe.insertData(context, stored);
        List<DBFitPatch> again = FitpatchDaoOpe.queryForMac(context, "AA:01");
        assertEquals(1, again.size());
        assertEquals(Integer.valueOf(1), again.get(0).getLedSwitch());

        // deleteData takes the queried list, so only AA:01 goes and the AA:02 row keeps queryAll
        // at 1.
        FitpatchDaoOpe.deleteData(context, again);
        assertTrue(FitpatchDaoOpe.queryForMac(context, "AA:01").isEmpty());
        assertEquals(1, FitpatchDaoOpe.queryAll(context).size());
    }

    @Test
    public void reinsertingAPatchKeepsItsStoredNameWhileSaveDataRenames() {
        FitpatchDaoOpe.insertData(context, patch("AA:03", "my patch"));
        // Same MAC with a different name: the test expects one row that still carries the first
        // name, so insertData does not overwrite the stored name.
        FitpatchDaoOpe.insertData(context, patch("AA:03", "advertised name"));
        List<DBFitPatch> rows = FitpatchDaoOpe.queryForMac(context, "AA:03");
        assertEquals(1, rows.size());
        assertEquals("my patch", rows.get(0).getDeviceName());

        rows.get(0).setDeviceName("renamed");
        FitpatchDaoOpe.saveData(context, rows.get(0));
        // A separate session opened straight on "fitpatch.db" proves saveData wrote the new name
        // to the file, not just to an in-memory entity.
        DaoSession fresh = DaoMaster.newDevSession(context, "fitpatch.db");
        assertEquals("renamed", fresh.getDBFitPatchDao().loadAll().get(0).getDeviceName());
    }

    @Test
    public void offlineMeasurementIsStoredFoundByMacAndEcgIdAndClosed() {
        DBOfflineMeasurement running = new DBOfflineMeasurement();
        running.userId = 9L;
        running.ecgId = 41L;
        running.type = 1;
        running.status = 1;
        running.deviceAdress = "AA:04";
        running.startTime = 1000L;
        // Status 1 with MAC AA:04 is the state in which queryForMac finds the measurement.
        OfflineMeasuremenntOpe.insertData(context, running);

        assertEquals(Long.valueOf(1000L), OfflineMeasuremenntOpe.queryForMac(context, "AA:04").get(0).startTime);
        DBOfflineMeasurement found = OfflineMeasuremenntOpe.queryForEcgId(context, 41L).get(0);
        assertEquals(1, found.type);

        // Raising status to 2 and inserting again is expected to update the row found by ECG id;
        // the count stays 1.
        found.status = 2;
        OfflineMeasuremenntOpe.insertData(context, found);
        assertEquals(1, OfflineMeasuremenntOpe.queryForEcgId(context, 41L).size());
        // an ended measurement is not offered for resuming
        assertTrue(OfflineMeasuremenntOpe.queryForMac(context, "AA:04").isEmpty());

        // Deleting the single row leaves the table empty.
        OfflineMeasuremenntOpe.deleteData(context, found);
        assertTrue(OfflineMeasuremenntOpe.queryAll(context).isEmpty());
    }

    @Test
    public void packetLedgerReplacesSameOffsetListsPendingAndDeletesByRecord() {
        // Offsets 0, 1 and 2 for ECG 7, plus one packet for ECG 8; then offset 1 of ECG 7 is sent
        // again already uploaded.
        for (int offset = 0; offset < 3; offset++) {
            RecordDaoOpe.insertData(context, packet(7L, offset));
        }
        RecordDaoOpe.insertData(context, packet(8L, 0));
        DBRecord resent = packet(7L, 1);
        resent.uploaded = true;
        RecordDaoOpe.insertData(context, resent);

        // The resent offset 1 replaced its earlier row instead of adding a fourth, so ECG 7 still
        // has three rows, two of them pending (offsets 0 and 2).
        assertEquals(3, RecordDaoOpe.queryForRecordId(context, 7L).size());
        assertEquals(2, RecordDaoOpe.queryForIsUpdated(context, 7L, false).size());
        // The (boolean, userId) overload counts pending rows for user 9 across records: offsets 0
        // and 2 of ECG 7 plus ECG 8's offset 0 make 3.
        assertEquals(3, RecordDaoOpe.queryForIsUpdated(context, false, 9L).size());

        DBRecord first = RecordDaoOpe.queryForPackIndex(context, 7L, 0).get(0);
        // Marking offset 0 uploaded leaves offset 2 as the only pending packet of ECG 7.
        first.setUploaded(true);
        RecordDaoOpe.insertData(context, first);
        List<DBRecord> pending = RecordDaoOpe.queryForIsUpdated(context, 7L, false);
        assertEquals(1, pending.size());
        assertEquals(2, pending.get(0).getInitOffset());

        // Only ECG 7's rows go, leaving ECG 8's single row.
        RecordDaoOpe.deleteByRecordId(context, 7L);
        assertTrue(RecordDaoOpe.queryForRecordId(context, 7L).isEmpty());
        assertEquals(1, RecordDaoOpe.queryAll(context).size());

        // a row not yet given its ecg id is saved and read back without one
        RecordDaoOpe.saveData(context, new DBRecord());
        // The new row is expected second, after ECG 8's remaining row.
        assertNull(RecordDaoOpe.queryAll(context).get(1).getEcgId());
    }

    @Test
    public void analysisResultsAreSavedReadBackAndDeletedByRecord() {
        // Constructor arguments are positional; the assertions below read back 80 as the mean HR
        // and 0.25 as the mean ST.
        StatisticHRDaoOpe.insertData(context, new DBStatisticHR(null, 9L, 5L, 1L, 120, 60, 80, 0.25));
        StatisticIntervalOpe.insertData(context, new DBStatisticInterval(null, 9L, 5L, 2, "{\"n\":2}"));
        // Record 5 and user 9 appear in the opposite order here from the other two constructors;
        // "normal" is read back as the report content.
        DBStatisticTotal total = new DBStatisticTotal(null, 5L, 9L, "{}", 1000L, 60000L, 1, null, 0, "normal");
        StatisticTotalOpe.insertData(context, total);
        DBTrendHR trend = new DBTrendHR();
        trend.setUserId(9L);
        trend.setRecordId(5L);
        trend.setHr_30(3);
        trend.setHr_300(4);
        TrendHROpe.insertData(context, trend);

        DBStatisticHR hr = StatisticHRDaoOpe.queryForRecordId(context, 5L).get(0);
        assertEquals(80, hr.getNMeanHR());
        assertEquals(0.25, hr.getNMeanST(), 0);
        assertEquals("{\"n\":2}", StatisticIntervalOpe.queryForRecordId(context, 5L).get(0).getIntervalStatistic());
        assertEquals("normal", StatisticTotalOpe.queryForRecordId(context, 5L).get(0).getReportContent());
        assertEquals(1, StatisticTotalOpe.queryAll(context).size());
        DBTrendHR readTrend = TrendHROpe.queryForUserId(context, 9L).get(0);
        assertEquals(3, readTrend.getHr_30());
        assertEquals(4, readTrend.getHr_300());
        // The same HR row is also reachable by user id 9.
        assertEquals(1, StatisticHRDaoOpe.queryForUserId(context, 9L).size());

        // Each store is cleared by record id 5, which empties every table since no other record
        // was written.
        StatisticHRDaoOpe.deleteByRecordId(context, 5L);
        StatisticIntervalOpe.deleteByRecordId(context, 5L);
        StatisticTotalOpe.deleteByRecordId(context, 5L);
        TrendHROpe.deleteByRecordId(context, 5L);
        assertTrue(StatisticHRDaoOpe.queryAll(context).isEmpty());
        assertTrue(StatisticIntervalOpe.queryAll(context).isEmpty());
        assertTrue(StatisticTotalOpe.queryAll(context).isEmpty());
        assertTrue(TrendHROpe.queryForRecordId(context, 5L).isEmpty());
    }

    @Test
    public void aNamedDatabaseKeepsItsRowsAcrossSessionsAndThreads() throws Exception {
        // The insert runs on another thread; join makes sure it has finished before the main
        // thread reads.
        Thread worker = new Thread(new Runnable() {
            public void run() {
                RecordDaoOpe.insertData(context, packet(11L, 0));
            }
        });
        worker.start();
        worker.join();

        // Repeated lookups of one name return the same cached session, while different names get
        // different sessions.
        assertSame(DbManager.getDaoSession(context, "record.db"), DbManager.getDaoSession(context, "record.db"));
        assertNotSame(DbManager.getDaoSession(context, "record.db"), DbManager.getDaoSession(context, "trend_hr.db"));
        // A fresh session on "record.db" sees the worker's row, so the data went into that named
        // file.
        DaoSession reopened = DaoMaster.newDevSession(context, "record.db");
        assertEquals(Long.valueOf(11L), reopened.getDBRecordDao().loadAll().get(0).ecgId);
        assertFalse(reopened.getDBRecordDao().loadAll().get(0).uploaded);
        // trend_hr.db is a separate file, so it holds no packet rows.
        assertTrue(DaoMaster.newDevSession(context, "trend_hr.db").getDBRecordDao().loadAll().isEmpty());
    }
}
