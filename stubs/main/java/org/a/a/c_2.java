// Stands in for greenDAO's AbstractDaoSession under the renamed name DaoSession extends; the work
// is done by the served greenDAO AbstractDaoSession.
package org.a.a;

import org.greenrobot.greendao.AbstractDaoSession;

public class c_2 extends AbstractDaoSession {
    public c_2(org.a.a.b.a db) {
        super(db);
    }
}
