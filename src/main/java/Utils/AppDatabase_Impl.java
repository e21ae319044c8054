/*
 * Room's concrete database for AppDatabase. createOpenHelper wires a RoomOpenHelper delegate that
 * builds, drops and validates the user_info table, and the configured SQLite helper factory opens
 * the file through it. onOpen stores the connection and starts invalidation tracking before user
 * callbacks run, so observers see the live database. clearAllTables empties the table inside a
 * transaction and then compacts the file. userDao builds its DAO lazily under double-checked
 * locking.
 */
package Utils;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The implementation of AppDatabase that Room.databaseBuilder loads by name. It creates the
 * user_info table with the twenty columns UserInfoInterface_Impl binds, checks an existing table
 * against them on open, and hands out one DAO per database.
 */
public final class AppDatabase_Impl extends AppDatabase {
    // Written into room_master_table on create and compared on every open; it has to change
    // together with the table below.
    private static final String IDENTITY_HASH = "c4ecbc7c3d75715b879358c984737686";

    /**
     * Null until userDao first runs; volatile so that the unlocked read in userDao sees a DAO
     * published by another thread only once it is fully built.
     */
    private volatile UserInfoInterface userInfoInterface;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
        // The delegate's version 1 matches the @Database version. Both hash arguments are
        // IDENTITY_HASH, so an existing file passes the identity check only if the hash stored in
        // room_master_table equals it.
        final SupportSQLiteOpenHelper.Callback openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(final SupportSQLiteDatabase db) {
                // Column names and types here must stay in step with onValidateSchema below.
                // userId is the only key, and AUTOINCREMENT keeps SQLite from reusing the ids of
                // deleted rows.
                db.execSQL("CREATE TABLE IF NOT EXISTS `user_info` (`userId` INTEGER PRIMARY KEY AUTOINCREMENT, `url` TEXT, `is_notification_enabled` INTEGER, `password` TEXT, `user_key` TEXT, `user_name` TEXT, `user_avatar` TEXT, `user_display_name` TEXT, `user_email` TEXT, `can_change_password` INTEGER, `can_update_user` INTEGER, `all_open_requests_count` INTEGER, `pending_approvals_count` INTEGER, `approvals_count` INTEGER, `notification_type` TEXT, `can_administer_jIRA` INTEGER, `agent_for_portal` INTEGER, `user_cookies` TEXT, `is_cloud` INTEGER, `account_id` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The row id is fixed, so INSERT OR REPLACE overwrites the same row and the table
                // never holds more than one stored hash.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(final SupportSQLiteDatabase db) {
                // RoomOpenHelper calls this when it rebuilds the file without a migration path.
                // Every stored user is lost, and registered callbacks are told afterwards.
                db.execSQL("DROP TABLE IF EXISTS `user_info`");
                // mCallbacks is read once into a local so the loop sees one list; it may be null,
                // hence the check.
                final List<? extends RoomDatabase.Callback> callbacks = mCallbacks;
                if (callbacks != null) {
                    for (RoomDatabase.Callback callback : callbacks) {
                        callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(final SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> callbacks = mCallbacks;
                if (callbacks != null) {
                    for (RoomDatabase.Callback callback : callbacks) {
                        callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(final SupportSQLiteDatabase db) {
                // Stored before the callbacks run, so a callback's onOpen can already use the
                // database through this object.
                mDatabase = db;
                // Runs on every open and before the callbacks, so the tracker is ready for this
                // connection before any callback can write to user_info.
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> callbacks = mCallbacks;
                if (callbacks != null) {
                    for (RoomDatabase.Callback callback : callbacks) {
                        callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(final SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(final SupportSQLiteDatabase db) {
                // Version 1 has no migrations, so nothing is rebuilt after one.
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
                // An initial capacity of 20 rounds up to 32 buckets with a resize threshold of 24,
                // so the twenty entries fit without rehashing.
                final HashMap<String, TableInfo.Column> columns = new HashMap<>(20);
                // userId is the only column at primary-key position 1. Like every column here it
                // is declared nullable, matching the DDL, which has no NOT NULL.
                columns.put("userId", new TableInfo.Column("userId", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
                // Names and SQL types of the other nineteen columns. They must mirror
                // createAllTables exactly, because the comparison below checks column by column.
                final String[][] others = {
                        {"url", "TEXT"}, {"is_notification_enabled", "INTEGER"}, {"password", "TEXT"},
                        {"user_key", "TEXT"}, {"user_name", "TEXT"}, {"user_avatar", "TEXT"},
                        {"user_display_name", "TEXT"}, {"user_email", "TEXT"}, {"can_change_password", "INTEGER"},
                        {"can_update_user", "INTEGER"}, {"all_open_requests_count", "INTEGER"},
                        {"pending_approvals_count", "INTEGER"}, {"approvals_count", "INTEGER"},
                        {"notification_type", "TEXT"}, {"can_administer_jIRA", "INTEGER"},
                        {"agent_for_portal", "INTEGER"}, {"user_cookies", "TEXT"}, {"is_cloud", "INTEGER"},
                        {"account_id", "TEXT"}};
                for (String[] column : others) {
                    // Each one gets notNull false, primary-key position 0 (not part of the key)
                    // and no default.
                    columns.put(column[0], new TableInfo.Column(column[0], column[1], false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                }
                final TableInfo expected = new TableInfo("user_info", columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                // If the table is missing, the read yields no columns and the comparison below
                // fails.
                final TableInfo existing = TableInfo.read(db, "user_info");
                // TableInfo.equals compares the name, columns, foreign keys and indices, so a
                // renamed, retyped, extra or missing column fails validation with the message
                // built below.
                if (!expected.equals(existing)) {
                    return new RoomOpenHelper.ValidationResult(false, "user_info(Models.UserInfoModel).\n Expected:\n" + expected + "\n Found:\n" + existing);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        // config.name is the file name given to the builder; a null name gives an in-memory
        // database.
        final SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(openCallback).build();
        return config.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because there are no views or shadow tables, so user_info is the
        // only table whose writes notify observers.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "user_info");
    }

    /**
     * Deletes every stored user. It must run off the main thread.
     */
    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            db.execSQL("DELETE FROM `user_info`");
            // Without this mark, the endTransaction in finally rolls the delete back, for example
            // when execSQL throws.
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM fails inside a transaction, so it is skipped while an outer transaction is
            // still open.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> typeConverters = new HashMap<>();
        // The DAO is registered with an empty list because it needs no type converters.
        typeConverters.put(UserInfoInterface.class, Collections.<Class<?>>emptyList());
        return typeConverters;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs or auto-migrations are declared, so Room gets empty collections
        // here and in getAutoMigrations.
        return new HashSet<>();
    }

    @Override
    public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<>();
    }

    @Override
    public UserInfoInterface userDao() {
        // Fast path: once the DAO exists, no lock is taken.
        if (userInfoInterface != null) {
            return userInfoInterface;
        }
        synchronized (this) {
            // Checked again under the lock, so two threads that both passed the first check still
            // build one DAO and get the same instance.
            if (userInfoInterface == null) {
                userInfoInterface = new UserInfoInterface_Impl(this);
            }
            return userInfoInterface;
        }
    }
}
