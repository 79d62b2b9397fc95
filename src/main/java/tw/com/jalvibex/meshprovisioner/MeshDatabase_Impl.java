/*
 * Builds the SQLite open helper for MeshDatabase at schema version 1. A new database file gets the
 * `nodes` table, and a version change drops the table and creates it again. clearAllTables empties
 * it. Room's invalidation tracker watches only `nodes`.
 */
package tw.com.jalvibex.meshprovisioner;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * MeshDatabase as Room's annotation processor would generate it (the build runs no annotation
 * processor): it creates the `nodes` table whose columns RoomNodeDao writes.
 */
public final class MeshDatabase_Impl extends MeshDatabase {

    /**
     * Primitive fields of ProvisionedMeshNode map to NOT NULL columns and boxed fields to nullable
     * ones. uuid is the primary key, so each uuid holds at most one row.
     */
    private static final String CREATE_NODES = "CREATE TABLE IF NOT EXISTS `nodes` (`timestamp` INTEGER NOT NULL, "
            + "`name` TEXT, `ttl` INTEGER, `blacklisted` INTEGER NOT NULL, `secureNetworkBeacon` INTEGER, "
            + "`bindStxKey` TEXT, `bindImageUri` TEXT, `bindOffImageUri` TEXT, `transitionTime` INTEGER NOT NULL, "
            + "`delayTime` INTEGER NOT NULL, `color` INTEGER NOT NULL, `mesh_uuid` TEXT, `uuid` TEXT NOT NULL, "
            + "`security` INTEGER NOT NULL, `unicast_address` INTEGER NOT NULL, `configured` INTEGER NOT NULL, "
            + "`device_key` BLOB, `seq_number` INTEGER NOT NULL, `cid` INTEGER, `pid` INTEGER, `vid` INTEGER, "
            + "`crpl` INTEGER, `netKeys` TEXT, `appKeys` TEXT, `mElements` TEXT, `networkTransmitCount` INTEGER, "
            + "`networkIntervalSteps` INTEGER, `relayTransmitCount` INTEGER, `relayIntervalSteps` INTEGER, "
            + "`friend` INTEGER, `lowPower` INTEGER, `proxy` INTEGER, `relay` INTEGER, PRIMARY KEY(`uuid`))";

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 1 passed to Callback is the schema version; raising it makes onUpgrade run on
        // existing files.
        SupportSQLiteOpenHelper.Callback callback = new SupportSQLiteOpenHelper.Callback(1) {
            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                db.execSQL(CREATE_NODES);
            }

            @Override
            public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                // An upgrade keeps no data: the old table and all its rows are dropped before the
                // current schema is created.
                db.execSQL("DROP TABLE IF EXISTS `nodes`");
                db.execSQL(CREATE_NODES);
            }
        };
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(callback).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap<>(), new HashMap<>(), "nodes");
    }

    @Override
    public void clearAllTables() {
        // Deletes the rows only; the table itself and the schema version stay as they are.
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `nodes`");
    }
}
