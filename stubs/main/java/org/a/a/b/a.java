// Stands in for greenDAO's Database under the renamed name the DAOs and DaoMaster use; the work is
// done by the served greenDAO Database it extends.
package org.a.a.b;

import org.greenrobot.greendao.database.Database;

public interface a extends Database {
    /** Runs one SQL statement. */
    default void a(String sql) {
        execSQL(sql);
    }
}
