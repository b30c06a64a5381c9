/*
 * SQLiteOpenHelper for schema version 1: the first time the database opens, onCreate makes three
 * tables and seeds global_log_event_state with a row timed by the injected clock. getDatabase
 * opens the writable database, and inTransaction runs a StoreFunction against it in one
 * transaction.
 */
package persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import functions.StoreFunction;

/**
 * The SQLite store of the log events waiting for upload.
 */
public final class EventStore extends SQLiteOpenHelper {
    public interface Clock {
        long getTime();
    }

    /**
     * Read only in onCreate, for the seeded last_metrics_upload_ms.
     */
    public final Clock clock;

    public EventStore(Context context, String name, Clock clock) {
        // A null CursorFactory gives the default cursors; the version 1 here is the only schema
        // onUpgrade knows.
        super(context, name, null, 1);
        this.clock = clock;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)");
        // Seeds the state row with the clock's time as a bound argument, once, when the database
        // is first created.
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", new Object[] {clock.getTime()});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    /**
     * Runs the function inside one transaction and returns its result.
     */
    public Object inTransaction(StoreFunction function) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            Object result = function.apply(database);
            // The transaction is marked successful only after apply returns normally. If apply
            // throws, this is skipped, so endTransaction in the finally rolls back and the
            // exception still propagates.
            database.setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }
}
