// Stands in for greenDAO's QueryBuilder under the renamed name the Ope classes query through; the
// work is done by the served greenDAO QueryBuilder.
package org.a.a.e;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

import java.util.List;

public class f<T> extends QueryBuilder<T> {
    public f(AbstractDao<T, ?> dao) {
        super(dao);
    }

    /** Adds the conditions, joined by AND. */
    public f<T> a(WhereCondition cond, WhereCondition... condMore) {
        where(cond, condMore);
        return this;
    }

    /** Runs the query and returns all matching rows. */
    public List<T> b() {
        return list();
    }

    /** Builds the query. */
    public g<T> a() {
        return new g<T>(build());
    }
}
