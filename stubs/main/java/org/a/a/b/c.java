// Stands in for greenDAO's DatabaseStatement under the renamed name the DAOs bind to; it hands each
// call on to the served greenDAO statement it wraps.
package org.a.a.b;

import org.greenrobot.greendao.database.DatabaseStatement;

public class c {
    private final DatabaseStatement statement;

    public c(DatabaseStatement statement) {
        this.statement = statement;
    }

    public void d() {
        statement.clearBindings();
    }

    public void a(int index, long value) {
        statement.bindLong(index, value);
    }

    public void a(int index, double value) {
        statement.bindDouble(index, value);
    }

    public void a(int index, String value) {
        statement.bindString(index, value);
    }
}
