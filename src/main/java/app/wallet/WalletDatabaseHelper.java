package app.wallet;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema for the cached outputs and the transactions.
 */
public final class WalletDatabaseHelper extends SQLiteOpenHelper {
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // The composite primary key stops the same output from being stored twice.
        db.execSQL("CREATE TABLE utxos (txid TEXT NOT NULL,vout INTEGER NOT NULL,amount_satoshis INTEGER NOT NULL,created_at INTEGER NOT NULL,PRIMARY KEY(txid, vout))");
        db.execSQL("CREATE TABLE transactions (txid TEXT PRIMARY KEY,raw_tx TEXT,direction TEXT,amount_satoshis INTEGER NOT NULL DEFAULT 0,created_at INTEGER NOT NULL)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Opening with a higher version than the stored one throws. Any version bump needs a real
        // migration here.
        throw new IllegalStateException("Database migration is not defined.");
    }

    public WalletDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
}
