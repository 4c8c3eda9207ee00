package app.wallet;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema for the cached outputs and the transactions.
 */
public final class WalletDatabaseHelper extends SQLiteOpenHelper {
    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(SQLiteDatabase sQLiteDatabase) {
        // The composite primary key stops the same output from being stored twice.
        sQLiteDatabase.execSQL("CREATE TABLE utxos (txid TEXT NOT NULL,vout INTEGER NOT NULL,amount_satoshis INTEGER NOT NULL,created_at INTEGER NOT NULL,PRIMARY KEY(txid, vout))");
        sQLiteDatabase.execSQL("CREATE TABLE transactions (txid TEXT PRIMARY KEY,raw_tx TEXT,direction TEXT,amount_satoshis INTEGER NOT NULL DEFAULT 0,created_at INTEGER NOT NULL)");
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
        // Opening with a higher version than the stored one throws. Any version bump needs a real
        // migration here.
        throw new IllegalStateException("Database migration is not defined.");
    }

    public WalletDatabaseHelper(Context context, String str, SQLiteDatabase.CursorFactory cursorFactory, int i) {
        super(context, str, cursorFactory, i);
    }
}
