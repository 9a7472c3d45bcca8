/*
 * Process-wide holder that shares one writable database among callers by reference counting: the
 * first openDatabase opens it through the helper, and the matching last closeDatabase closes it.
 * initializeInstance must run before getInstance.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {

    private static DatabaseManager instance;
    private static SQLiteOpenHelper helper;

    private SQLiteDatabase database;
    private int openCount;

    public static synchronized DatabaseManager getInstance() {
        if(instance == null)
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");

        return instance;
    }

    /**
     * Only the first call has any effect; a later call with a different helper is ignored.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if(instance == null) {
            instance = new DatabaseManager();
            DatabaseManager.helper = helper;
        }
    }

    /**
     * Each call must pair with an earlier openDatabase, since the count reaching zero is what
     * closes the shared connection.
     */
    public synchronized void closeDatabase() {
        openCount--;

        if(openCount == 0) // Closing connection
            database.close();

    }

    public synchronized SQLiteDatabase openDatabase() {
        openCount++;

        if(openCount == 1) // Opening new database
            database = helper.getWritableDatabase();

        return database;
    }
}
