// Stands in for greenDAO's DatabaseOpenHelper under the renamed name DaoMaster's helpers extend;
// the work is done by the served greenDAO DatabaseOpenHelper.
package org.a.a.b;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;

public abstract class b extends DatabaseOpenHelper {
    public b(Context context, String name, int version) {
        super(context, name, version);
    }

    public b(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    protected a wrap(SQLiteDatabase sqLiteDatabase) {
        return new f(sqLiteDatabase);
    }

    @Override
    public a getWritableDb() {
        return wrap(getWritableDatabase());
    }

    @Override
    public final void onCreate(Database db) {
        onCreate((a) db);
    }

    @Override
    public final void onUpgrade(Database db, int oldVersion, int newVersion) {
        onUpgrade((a) db, oldVersion, newVersion);
    }

    /** Called when the database file is created. */
    public void onCreate(a db) {
    }

    /** Called when the file's schema version is older than the helper's. */
    public void onUpgrade(a db, int oldVersion, int newVersion) {
    }
}
