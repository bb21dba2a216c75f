// Stands in for greenDAO's StandardDatabase under the renamed name DaoMaster wraps a SQLiteDatabase
// in; the work is done by the served greenDAO StandardDatabase.
package org.a.a.b;

import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.database.StandardDatabase;

public class f extends StandardDatabase implements a {
    public f(SQLiteDatabase db) {
        super(db);
    }
}
