// Stands in for greenDAO's AbstractDaoMaster under the renamed name DaoMaster extends; each DAO
// config is built by the served greenDAO DaoConfig.
package org.a.a;

import org.greenrobot.greendao.internal.DaoConfig;

import java.util.HashMap;
import java.util.Map;

public abstract class b_2 {
    protected final org.a.a.b.a db;
    protected final int schemaVersion;
    protected final Map<Class<? extends a_2<?, ?>>, org.a.a.d.a> daoConfigMap;

    public b_2(org.a.a.b.a db, int schemaVersion) {
        this.db = db;
        this.schemaVersion = schemaVersion;
        this.daoConfigMap = new HashMap<Class<? extends a_2<?, ?>>, org.a.a.d.a>();
    }

    protected void registerDaoClass(Class<? extends a_2<?, ?>> daoClass) {
        daoConfigMap.put(daoClass, new org.a.a.d.a(new DaoConfig(db, daoClass)));
    }

    public abstract c_2 newSession();

    public abstract c_2 newSession(org.a.a.c.d type);
}
