// Stands in for greenDAO's AbstractDao under the renamed name the DAOs extend; the work is done by
// the served org.greenrobot:greendao AbstractDao.
package org.a.a;

import org.a.a.e.f;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.DatabaseStatement;

public abstract class a_2<T, K> extends AbstractDao<T, K> {

    public a_2(org.a.a.d.a config) {
        super(config.config);
    }

    public a_2(org.a.a.d.a config, c_2 daoSession) {
        super(config.config, daoSession);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, T entity) {
        bindValues(new org.a.a.b.c(stmt), entity);
    }

    /** Binds the entity's values to a statement of a non-standard database. */
    protected abstract void bindValues(org.a.a.b.c stmt, T entity);

    @Override
    public f<T> queryBuilder() {
        return new f<T>(this);
    }
}
