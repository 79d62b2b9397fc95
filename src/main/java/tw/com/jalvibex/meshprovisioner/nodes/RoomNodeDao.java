/*
 * Saves ProvisionedMeshNode objects to the `nodes` table through Room statement adapters. Each
 * node is flattened into 33 columns: nested key and element collections become JSON strings via
 * MeshConverters, and each settings object is split into its own set of integer columns. The
 * constructor builds the insert, delete and update adapters once. Each public method then runs one
 * adapter call inside its own transaction, which commits only if that call returns without
 * throwing. Insert and update both use SQLite REPLACE conflict handling, and update and delete
 * find the row by the node's uuid.
 */
package tw.com.jalvibex.meshprovisioner.nodes;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import tw.com.jalvibex.meshprovisioner.MeshConverters;
import tw.com.jalvibex.meshprovisioner.NodeFeatures;
import tw.com.jalvibex.meshprovisioner.transport.ProvisionedMeshNode;
import tw.com.jalvibex.meshprovisioner.utils.RelaySettings;
import tw.com.jalvibex.meshprovisioner.utils.TransmitSettings;

public final class RoomNodeDao implements NodeDao {
    /**
     * Shared by all three adapters and by the transaction calls in every public method, so the
     * adapters and transactions act on the same database.
     */
    private final RoomDatabase database;
    /**
     * Holds the insert statement built from createQuery, so each insert only binds values to that
     * statement.
     */
    private final EntityInsertionAdapter<ProvisionedMeshNode> insertAdapter;
    /**
     * Holds the delete statement, which is keyed on `uuid` only, so every other field of the node
     * passed in is ignored.
     */
    private final EntityDeletionOrUpdateAdapter<ProvisionedMeshNode> deleteAdapter;
    /**
     * Holds the update statement, which binds all 33 columns and then the uuid once more for its
     * WHERE clause.
     */
    private final EntityDeletionOrUpdateAdapter<ProvisionedMeshNode> updateAdapter;

    public RoomNodeDao(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<ProvisionedMeshNode>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE means that when the new row breaks a uniqueness constraint, the
                // existing row is deleted and this one is written in its place. The 33
                // placeholders map one to one onto bind indices 1 to 33 in the order the columns
                // are listed, so a column added or moved here needs the same change in bind below.
                return "INSERT OR REPLACE INTO `nodes` (`timestamp`,`name`,`ttl`,`blacklisted`,`secureNetworkBeacon`,`bindStxKey`,`bindImageUri`,`bindOffImageUri`,`transitionTime`,`delayTime`,`color`,`mesh_uuid`,`uuid`,`security`,`unicast_address`,`configured`,`device_key`,`seq_number`,`cid`,`pid`,`vid`,`crpl`,`netKeys`,`appKeys`,`mElements`,`networkTransmitCount`,`networkIntervalSteps`,`relayTransmitCount`,`relayIntervalSteps`,`friend`,`lowPower`,`proxy`,`relay`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ProvisionedMeshNode node) {
                // The timestamp is bound directly with no null check, unlike most of the fields
                // that follow.
                statement.bindLong(1, node.mTimeStampInMillis);
                // Every nullable reference is checked first and bound with bindNull, because
                // SQLite's bindString and bindBlob reject a null argument.
                if (node.getNodeName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, node.getNodeName());
                }

                if (node.getTtl() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, node.getTtl());
                }

                // Booleans are stored as integers: 1 for true, 0 for false.
                statement.bindLong(4, node.isBlackListed() ? 1 : 0);
                // isSecureNetworkBeaconSupported is compared with null, so it is a Boolean with
                // three states, stored as NULL, 1 or 0; unknown stays distinct from false.
                Integer _tmp;
                if (node.isSecureNetworkBeaconSupported() == null) {
                    _tmp = null;
                } else {
                    _tmp = node.isSecureNetworkBeaconSupported() ? 1 : 0;
                }

                if (_tmp == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, _tmp);
                }

                if (node.getBindStxKey() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, node.getBindStxKey());
                }

                if (node.getBindImageUri() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, node.getBindImageUri());
                }

                if (node.getBindOffImageUri() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, node.getBindOffImageUri());
                }

                // transitionTime, delayTime and color are bound without null checks, the same way
                // as security, unicast address and sequence number further down.
                statement.bindLong(9, node.getTransitionTime());
                statement.bindLong(10, node.getDelayTime());
                statement.bindLong(11, node.getColor());
                if (node.getMeshUuid() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, node.getMeshUuid());
                }

                if (node.getUuid() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, node.getUuid());
                }

                // Security, unicast address and the configured flag are bound directly as
                // integers; the flag uses the same 1/0 encoding as blacklisted.
                statement.bindLong(14, node.getSecurity());
                statement.bindLong(15, node.getUnicastAddress());
                statement.bindLong(16, node.isConfigured() ? 1 : 0);
                if (node.getDeviceKey() == null) {
                    statement.bindNull(17);
                } else {
                    // The device key is stored as raw bytes in a BLOB column, not as text.
                    statement.bindBlob(17, node.getDeviceKey());
                }

                statement.bindLong(18, node.getSequenceNumber());
                // The company, product and version identifiers and crpl are all nullable, so a
                // node whose composition data was never read stores NULL in all four instead of
                // zero.
                if (node.getCompanyIdentifier() == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindLong(19, node.getCompanyIdentifier());
                }

                if (node.getProductIdentifier() == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindLong(20, node.getProductIdentifier());
                }

                if (node.getVersionIdentifier() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindLong(21, node.getVersionIdentifier());
                }

                if (node.getCrpl() == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindLong(22, node.getCrpl());
                }

                // The net keys, app keys and elements are each serialized to JSON by
                // MeshConverters, and a null result is stored as NULL. _tmp_1 is reused for all
                // three; each value is bound before the variable is overwritten.
                String _tmp_1 = MeshConverters.addedKeysToJson(node.getAddedNetKeys());
                if (_tmp_1 == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindString(23, _tmp_1);
                }

                _tmp_1 = MeshConverters.addedKeysToJson(node.getAddedAppKeys());
                if (_tmp_1 == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindString(24, _tmp_1);
                }

                _tmp_1 = MeshConverters.elementsToJson(node.getElements());
                if (_tmp_1 == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindString(25, _tmp_1);
                }

                // Network transmit settings occupy two columns, count at 26 and interval steps at
                // 27. When the object is absent, both are NULL, so a reader sees the pair as
                // missing together.
                TransmitSettings _tmp_2 = node.getNetworkTransmitSettings();
                if (_tmp_2 != null) {
                    statement.bindLong(26, _tmp_2.getTransmitCount());
                    statement.bindLong(27, _tmp_2.getIntervalSteps());
                } else {
                    statement.bindNull(26);
                    statement.bindNull(27);
                }

                // Relay settings follow the same two-column pattern at indices 28 and 29.
                RelaySettings _tmp_3 = node.getRelaySettings();
                if (_tmp_3 != null) {
                    statement.bindLong(28, _tmp_3.getTransmitCount());
                    statement.bindLong(29, _tmp_3.getIntervalSteps());
                } else {
                    statement.bindNull(28);
                    statement.bindNull(29);
                }

                // Node features fill four columns, friend, lowPower, proxy and relay, at 30 to 33.
                // A missing features object leaves all four NULL.
                NodeFeatures _tmp_4 = node.getNodeFeatures();
                if (_tmp_4 != null) {
                    statement.bindLong(30, _tmp_4.getFriend());
                    statement.bindLong(31, _tmp_4.getLowPower());
                    statement.bindLong(32, _tmp_4.getProxy());
                    statement.bindLong(33, _tmp_4.getRelay());
                } else {
                    statement.bindNull(30);
                    statement.bindNull(31);
                    statement.bindNull(32);
                    statement.bindNull(33);
                }

            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<ProvisionedMeshNode>(database) {
            @Override
            public String createQuery() {
                // Deletion matches on uuid alone. If the node's uuid is null, the bound NULL makes
                // `uuid = NULL`, which is never true in SQL, so no row is removed.
                return "DELETE FROM `nodes` WHERE `uuid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ProvisionedMeshNode node) {
                // Binds the single placeholder in the delete statement; the same null check used
                // for inserts applies here.
                if (node.getUuid() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, node.getUuid());
                }

            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<ProvisionedMeshNode>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE also applies to updates: if the new values clash with a uniqueness
                // constraint on a different row, that row is removed. There are 34 placeholders,
                // the 33 SET values followed by the uuid in WHERE.
                return "UPDATE OR REPLACE `nodes` SET `timestamp` = ?,`name` = ?,`ttl` = ?,`blacklisted` = ?,`secureNetworkBeacon` = ?,`bindStxKey` = ?,`bindImageUri` = ?,`bindOffImageUri` = ?,`transitionTime` = ?,`delayTime` = ?,`color` = ?,`mesh_uuid` = ?,`uuid` = ?,`security` = ?,`unicast_address` = ?,`configured` = ?,`device_key` = ?,`seq_number` = ?,`cid` = ?,`pid` = ?,`vid` = ?,`crpl` = ?,`netKeys` = ?,`appKeys` = ?,`mElements` = ?,`networkTransmitCount` = ?,`networkIntervalSteps` = ?,`relayTransmitCount` = ?,`relayIntervalSteps` = ?,`friend` = ?,`lowPower` = ?,`proxy` = ?,`relay` = ? WHERE `uuid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ProvisionedMeshNode node) {
                // Bindings 1 to 33 repeat the insert adapter's exactly, so the two lists must be
                // changed together or updated rows will differ from inserted ones.
                statement.bindLong(1, node.mTimeStampInMillis);
                if (node.getNodeName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, node.getNodeName());
                }

                if (node.getTtl() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, node.getTtl());
                }

                statement.bindLong(4, node.isBlackListed() ? 1 : 0);
                Integer _tmp;
                if (node.isSecureNetworkBeaconSupported() == null) {
                    _tmp = null;
                } else {
                    _tmp = node.isSecureNetworkBeaconSupported() ? 1 : 0;
                }

                if (_tmp == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, _tmp);
                }

                if (node.getBindStxKey() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, node.getBindStxKey());
                }

                if (node.getBindImageUri() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, node.getBindImageUri());
                }

                if (node.getBindOffImageUri() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, node.getBindOffImageUri());
                }

                statement.bindLong(9, node.getTransitionTime());
                statement.bindLong(10, node.getDelayTime());
                statement.bindLong(11, node.getColor());
                if (node.getMeshUuid() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, node.getMeshUuid());
                }

                // The uuid written at 13 comes from the same getter as the WHERE value at 34, so
                // an updated row keeps the uuid it was found by.
                if (node.getUuid() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, node.getUuid());
                }

                statement.bindLong(14, node.getSecurity());
                statement.bindLong(15, node.getUnicastAddress());
                statement.bindLong(16, node.isConfigured() ? 1 : 0);
                if (node.getDeviceKey() == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindBlob(17, node.getDeviceKey());
                }

                statement.bindLong(18, node.getSequenceNumber());
                if (node.getCompanyIdentifier() == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindLong(19, node.getCompanyIdentifier());
                }

                if (node.getProductIdentifier() == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindLong(20, node.getProductIdentifier());
                }

                if (node.getVersionIdentifier() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindLong(21, node.getVersionIdentifier());
                }

                if (node.getCrpl() == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindLong(22, node.getCrpl());
                }

                String _tmp_1 = MeshConverters.addedKeysToJson(node.getAddedNetKeys());
                if (_tmp_1 == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindString(23, _tmp_1);
                }

                _tmp_1 = MeshConverters.addedKeysToJson(node.getAddedAppKeys());
                if (_tmp_1 == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindString(24, _tmp_1);
                }

                _tmp_1 = MeshConverters.elementsToJson(node.getElements());
                if (_tmp_1 == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindString(25, _tmp_1);
                }

                TransmitSettings _tmp_2 = node.getNetworkTransmitSettings();
                if (_tmp_2 != null) {
                    statement.bindLong(26, _tmp_2.getTransmitCount());
                    statement.bindLong(27, _tmp_2.getIntervalSteps());
                } else {
                    statement.bindNull(26);
                    statement.bindNull(27);
                }

                RelaySettings _tmp_3 = node.getRelaySettings();
                if (_tmp_3 != null) {
                    statement.bindLong(28, _tmp_3.getTransmitCount());
                    statement.bindLong(29, _tmp_3.getIntervalSteps());
                } else {
                    statement.bindNull(28);
                    statement.bindNull(29);
                }

                NodeFeatures _tmp_4 = node.getNodeFeatures();
                if (_tmp_4 != null) {
                    statement.bindLong(30, _tmp_4.getFriend());
                    statement.bindLong(31, _tmp_4.getLowPower());
                    statement.bindLong(32, _tmp_4.getProxy());
                    statement.bindLong(33, _tmp_4.getRelay());
                } else {
                    statement.bindNull(30);
                    statement.bindNull(31);
                    statement.bindNull(32);
                    statement.bindNull(33);
                }

                // uuid for the WHERE clause
                if (node.getUuid() == null) {
                    // A null uuid matches no row here, so updating such a node changes nothing and
                    // raises no error.
                    statement.bindNull(34);
                } else {
                    statement.bindString(34, node.getUuid());
                }

            }
        };
    }

    /**
     * Updates the stored row whose uuid matches the node's. The number of rows changed is
     * discarded, so a node with no stored row is silently ignored.
     */
    @Override
    public void updateNode(ProvisionedMeshNode node) {
        // Fails fast if called while a suspending (coroutine) transaction is open, before this
        // method starts its own blocking transaction.
        database.assertNotSuspendingTransaction();
        // beginTransaction comes before the try, so endTransaction in the finally block runs only
        // for a transaction that was actually opened. If handle throws, setTransactionSuccessful
        // is skipped and endTransaction rolls the change back.
        database.beginTransaction();

        try {
            updateAdapter.handle(node);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

    }

    /**
     * Deletes the row whose uuid matches, using the same transaction pattern as updateNode. The
     * deleted-row count is discarded, so deleting an unknown node does nothing.
     */
    @Override
    public void deleteNode(ProvisionedMeshNode node) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();

        try {
            deleteAdapter.handle(node);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

    }

    /**
     * Inserts the node or replaces the conflicting row. Because of OR REPLACE, saving the same
     * node twice gives one row, not a constraint error.
     */
    @Override
    public void insertNode(ProvisionedMeshNode node) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();

        try {
            // insert does not return a row id, so callers get no indication of whether a row was
            // added or replaced.
            insertAdapter.insert(node);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

    }
}
