package unnamed;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens the encrypted database behind the note, passcode and search history providers. Each
 * provider makes its own helper on the same file and passes the device signature as password.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String[] HISTORY_PROJECTION = {"_id", "suggestion"};
    public static final String[] LOOKUP_PROJECTION = {"_id"};

    public DatabaseHelper(Context context) {
        super(context, "anycopy.db", null, 1);
    }

    /**
     * The NOTE columns are in the order of LocalNote.NOTE_PROJECTION. Ids are not AUTOINCREMENT, so
     * a wiped database numbers its default folders from 1 again, as a new install does.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE NOTE (_id INTEGER PRIMARY KEY, CREATED INTEGER, TITLE TEXT, CONTENT TEXT, "
                + "OBJECT_ID TEXT, PARENT_OBJECT_ID TEXT, LOCK TEXT, SOURCE TEXT, MODIFIED INTEGER, LAST_USED INTEGER, "
                + "PARENT_ID INTEGER, FREQUENCY INTEGER, TYPE INTEGER, STATUS INTEGER, DIRTY INTEGER, LEVEL INTEGER, "
                + "FLAG INTEGER)");
        db.execSQL("CREATE TABLE CODE (_id INTEGER PRIMARY KEY AUTOINCREMENT, interval INTEGER, count INTEGER, "
                + "status INTEGER, pin TEXT, salt INTEGER)");
        db.execSQL("CREATE TABLE SEARCH_HISTORY (_id INTEGER PRIMARY KEY AUTOINCREMENT, suggestion TEXT)");
    }

    /**
     * Version 1 is the only version, so there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
