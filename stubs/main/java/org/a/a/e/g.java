// Stands in for greenDAO's Query, the type the renamed QueryBuilder's a() builds; it wraps the
// served greenDAO Query (which cannot be subclassed) and hands the call on to it.
package org.a.a.e;

import org.greenrobot.greendao.query.Query;

import java.util.List;

public class g<T> {
    private final Query<T> query;

    g(Query<T> query) {
        this.query = query;
    }

    /** Runs the query and returns all matching rows. */
    public List<T> c() {
        return query.list();
    }
}
