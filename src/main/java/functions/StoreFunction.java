/*
 * Reads every row of transport_contexts into a list of TransportContext, for
 * EventStore.inTransaction to run inside one transaction.
 */
package functions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import runtime.TransportContext;

/**
 * Reads every stored transport context.
 */
public final class StoreFunction {
    public final int kind;

    public StoreFunction(int kind) {
        this.kind = kind;
    }

    public Object apply(SQLiteDatabase database) {
        List<TransportContext> contexts = new ArrayList<>();
        // try-with-resources closes the cursor even if reading a row throws; column 0 is
        // backend_name and column 1 is priority, in the order of the SELECT.
        try (Cursor cursor = database.rawQuery("SELECT backend_name, priority FROM transport_contexts", null)) {
            while (cursor.moveToNext()) {
                contexts.add(new TransportContext(cursor.getString(0), cursor.getInt(1)));
            }
        }
        // An empty table gives an empty list, not null.
        return contexts;
    }
}
