/*
 * Creates the Options and Chats tables and seeds four default options set to "1". An upgrade from
 * below version 3 to exactly 3 empties Chats and adds the username_clean column that DataLayer
 * looks chats up by.
 */
package cat.aat.ccs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context, String name,
                    SQLiteDatabase.CursorFactory factory, int version) {
        // The factory argument is ignored and null is passed on.
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create the tables of the database
        String sqlOptions = "CREATE TABLE IF NOT EXISTS Options (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "label text, value text); ";
        db.execSQL(sqlOptions);

        String sqlChats = "CREATE TABLE IF NOT EXISTS Chats (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "user text, " +
                "username_clean text, " +
                "unread integer, " +
                "time integer, " +
                "value text); ";
        db.execSQL(sqlChats);

        //  Default values
        db.execSQL("INSERT INTO Options (label, value) VALUES ('music', '1')");
        db.execSQL("INSERT INTO Options (label, value) VALUES ('notifications', '1')");
        db.execSQL("INSERT INTO Options (label, value) VALUES ('sounds', '1')");
        db.execSQL("INSERT INTO Options (label, value) VALUES ('vibration', '1')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {

        // Old chat rows have no username_clean, so lookups by that column would never find them;
        // they are deleted before the column is added. Upgrades to any other version change
        // nothing here.
        if (oldVersion < 3) {
            if (newVersion == 3) {
                db.execSQL("DELETE FROM Chats;");
                db.execSQL("ALTER TABLE Chats ADD COLUMN username_clean text;");
            }
        }
    }
}
