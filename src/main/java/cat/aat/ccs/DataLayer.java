/*
 * Stores app options and per-user chats in a local SQLite database built by DbHelper. One writable
 * database is opened in the constructor and kept until DestroyDataLayer; OpenDB and CloseDB around
 * each query do nothing. Options are keyed by label, and chats by the lower-cased user name in
 * username_clean. A chat is stored whole as encoded text in its value column and decoded by
 * getChat, while getChats builds lighter Chat objects from the user and unread columns alone.
 */
package cat.aat.ccs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class DataLayer {
    private DbHelper dbHelper;
    SQLiteDatabase db;
    Context context;

    public DataLayer(Context c) {
        context = c;
        //  CursorFactory instance
        SQLiteDatabase.CursorFactory factory = null;
        //  version
        int version = 3;
        //  Create a new DbHelper to create the db if it doesn't exist and do updates on the structure
        dbHelper = new DbHelper(context, DATABASE_NAME, factory, version);

        //  Open the db for writing
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Once closed, any later query on this object fails, so it must be the last call.
     */
    public void DestroyDataLayer() {

        //  Close instances
        db.close();
        dbHelper.close();
    }

    private static final String DATABASE_NAME = "ccs2015.db";
    public void OpenDB() {
        //  The db stays open for the lifetime of this object
    }

    public void CloseDB() {
        //  The db stays open until DestroyDataLayer
    }

    /**
     * Upsert by label: inserts when no row has the label, otherwise updates every row with it.
     * Returns false when the write failed.
     */
    public boolean setOption(String label, String value) {
        boolean stored = true;
        OpenDB();
        try {
            Cursor allQuery = db.rawQuery("SELECT * FROM Options", null);
            Cursor c = db.rawQuery("SELECT * FROM Options WHERE label = ?", new String[] {label});
            ContentValues values = new ContentValues();
            // No row with the label means insert; one or more rows means update.
            if (c != null && c.getCount() == 0) {
                values.put("label", label);
                values.put("value", value);

                //  An insert failure is returned as false
                try {
                    db.insertOrThrow("Options", "", values);
                } catch (Exception e) {
                    stored = false;
                }
            }
            else {
                values.put("value", value);

                //  An update failure is returned as false
                try {
                    // Updates every row carrying the label, so duplicates all get the new value.
                    db.update("Options", values, "label = ?", new String[] {label});
                } catch (Exception e) {
                    stored = false;
                }
            }
            allQuery.close();
            c.close();
        } finally {
            CloseDB();
        }

        return stored;
    }
    public String getOption(String label) {
        return getOption(label, "");
    }

    public String getOption(String label, String default_value) {
        return getOption(label, default_value, "value");
    }

    /**
     * The newest row (highest id) wins and field picks the column; a stored "-1" counts as unset,
     * so getOption("music", "0") with value "-1" returns "0".
     */
    public String getOption(String label, String default_value, String field) {
        String result = default_value;

        OpenDB();
        try {
            Cursor c = db.rawQuery("SELECT * FROM Options WHERE label = ? ORDER BY id DESC", new String[] {label});
            if (c != null && c.getCount() > 0) {
                //  Move the cursor to the first row
                c.move(1);
                result = c.getString(c.getColumnIndex(field));
            }
            if ("-1".equals(result)) {
                result = default_value;
            }
            c.close();
        } finally {
            CloseDB();
        }

        return result;
    }

    //  Chats

    /**
     * Returns false when the write failed.
     */
    public boolean saveChat(Chat chat) {
        boolean stored = true;
        OpenDB();
        try {
            Cursor allQuery = db.rawQuery("SELECT * FROM Chats", null);
            // Lookup by the lower-cased name, so "Ana" and "ana" share one record.
            Cursor c = db.rawQuery("SELECT * FROM Chats WHERE username_clean = ?", new String[] {chat.getUser().toLowerCase()});
            ContentValues values = new ContentValues();
            if (c != null && c.getCount() == 0) {
                values.put("user", chat.getUser());
                values.put("username_clean", chat.getUser().toLowerCase());
                values.put("unread", chat.unread);
                values.put("time", System.currentTimeMillis());
                // getChat expects this text to be unwrapped, URL-safe Base64 of a serialized Chat.
                values.put("value", chat.serialize());

                //  An insert failure is returned as false
                try {
                    db.insertOrThrow("Chats", "", values);
                } catch (Exception e) {
                    stored = false;
                }
            }
            else {
                // An update keeps the name spelling of the first insert and refreshes count, time
                // and content.
                values.put("unread", chat.unread);
                values.put("time", System.currentTimeMillis());
                values.put("value", chat.serialize());

                //  An update failure is returned as false
                try {
                    db.update("Chats", values, "username_clean = ?", new String[] {chat.getUser().toLowerCase()});
                } catch (Exception e) {
                    stored = false;
                }
            }
            allQuery.close();
            c.close();
        } finally {
            CloseDB();
        }
        return stored;
    }

    /**
     * Returns a new empty Chat when no row exists or decoding fails; Core relies on its user being
     * null to look the name up.
     */
    public Chat getChat(String user) {
        Chat chat = new Chat();

        OpenDB();
        try {
            Cursor c = db.rawQuery("SELECT * FROM Chats WHERE username_clean = ? ORDER BY id DESC", new String[] {user.toLowerCase()});
            if (c != null && c.getCount() > 0) {
                //  Move the cursor to the first row
                c.move(1);

                try {
                    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(c.getString(c.getColumnIndex("value")).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE)));
                    chat = (Chat)in.readObject();
                    in.close();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            c.close();
        } finally {
            CloseDB();
        }

        return chat;
    }

    public void deleteChat(String user) {
        OpenDB();
        try {
            db.delete("Chats", "username_clean = ?", new String[] {user.toLowerCase()});
        } finally {
            CloseDB();
        }
    }

    public ArrayList<Chat> getChats() {
        ArrayList<Chat> chats = new ArrayList<>();
        OpenDB();
        try {
            // Newest activity first; these objects hold only the name and unread count, not the
            // message history.
            Cursor c = db.rawQuery("SELECT * FROM Chats ORDER BY time DESC", new String[] {});
            if (c != null && c.moveToFirst()) {
                do {
                    chats.add(new Chat(c.getString(c.getColumnIndex("user")), c.getInt(c.getColumnIndex("unread"))));
                }
                while (c.moveToNext());
            }
            c.close();
        } finally {
            CloseDB();
        }

        return chats;
    }

    public int getUnreadChats() {
        int unreadChats = 0;
        OpenDB();
        try {
            // An aggregate returns a single row, and it is the sum of unread counts, not a count
            // of chats: chats with 3 and 1 unread give 4.
            Cursor c = db.rawQuery("SELECT SUM(unread) as total FROM Chats WHERE unread > 0 ORDER BY time DESC", new String[] {});
            if (c != null && c.getCount() > 0) {
                //  Move the cursor to the first row
                c.move(1);
                unreadChats = c.getInt(c.getColumnIndex("total"));
            }
            c.close();
        } finally {
            CloseDB();
        }

        return unreadChats;
    }
}
