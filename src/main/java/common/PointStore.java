/*
 * Opens the app's SQLite database of sessions and recorded points, and reads query results back as
 * JSON rows. query runs any SQL with bound string arguments and turns each cursor row into a
 * JSONObject keyed by column name. activeSession builds on query to find the newest session that
 * has not ended. The schema is created on first open, at version 1.
 */
package common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import query.RowList;

public final class PointStore extends SQLiteOpenHelper {

    public PointStore(Context context) {
        // Version 1 with no cursor factory; onCreate runs only when the database file does not
        // exist yet.
        super(context, "galtatix.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // A session is open while endedAt is null; its points keep their fix as JSON.
        db.execSQL("CREATE TABLE sessions(id TEXT PRIMARY KEY, endedAt INTEGER)");
        db.execSQL("CREATE TABLE points(sessionId TEXT NOT NULL, time INTEGER NOT NULL, json TEXT NOT NULL)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public final JSONObject activeSession() throws JSONException {
        // Ordered by rowid, so if several sessions are open the last one inserted wins; the row
        // holds only the id.
        RowList rows = query("SELECT id FROM sessions WHERE endedAt IS NULL ORDER BY rowid DESC LIMIT 1");
        // When no session is open this returns null rather than an empty row.
        return rows.isEmpty() ? null : rows.get(0);
    }

    public final RowList query(String sql, String... args) throws JSONException {
        RowList rows = new RowList();
        // try-with-resources closes the cursor even if a put throws, while the database itself
        // stays open for later calls.
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Each column keeps its SQLite type: a time of 1234 comes back as a long, and
                    // a NULL endedAt becomes JSONObject.NULL rather than a missing key.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getColumnName(i), cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(cursor.getColumnName(i), JSONObject.NULL);
                            break;
                        // Text columns, and any other type, are read with getString.
                        default:
                            row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
