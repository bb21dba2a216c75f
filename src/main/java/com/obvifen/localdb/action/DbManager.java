package com.obvifen.localdb.action;

import android.content.Context;

import com.obvifen.localdb.dao.DaoMaster;
import com.obvifen.localdb.dao.DaoSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one DaoSession per database file name, opened through DaoMaster on first use.
 * Synchronized, because the Ope classes are called from worker threads too.
 */
public class DbManager {
    private static Context appContext;
    private static final Map<String, DaoSession> sessions = new HashMap<>();

    public static synchronized DaoSession getDaoSession(Context context, String dbName) {
        Context app = context.getApplicationContext();
        // The sessions belong to one application's database files.
        if (app != appContext) {
            sessions.clear();
            appContext = app;
        }
        DaoSession session = sessions.get(dbName);
        if (session == null) {
            session = DaoMaster.newDevSession(app, dbName);
            sessions.put(dbName, session);
        }
        return session;
    }
}
