/*
 * Creates the local SQLite schema for queued statistics events: one table whose rows hold an
 * autoincrement id, an event key and the event's JSON text.
 */
package app.statistics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventDatabaseHelper extends SQLiteOpenHelper {

    public EventDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table dn_statistics(");
        sb.append("id integer primary key autoincrement, ");
        sb.append("event_key text , ");
        sb.append("event_values text)");
        db.execSQL(sb.toString());
    }

    /**
     * Nothing runs on a version change, so the table keeps the schema created in onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
