/*
 * Implements `PageDatabase` on top of Room: it creates, validates, clears and drops the single
 * `Page` table and hands out one shared `PageDao_Impl`. `createOpenHelper` builds the SQLite open
 * helper whose delegate does the table work when the file is created, opened or migrated.
 * `createInvalidationTracker` tells Room which table to watch, and `pageDao` lazily builds the DAO
 * against this instance. There are no auto-migrations, and the only required type converters are
 * whatever the DAO reports.
 */
package threads.server.core.pages;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import page.PageDao;
import page.PageDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PageDatabase_Impl extends PageDatabase {
    // Volatile so a DAO built under the lock in `pageDao` is seen fully built by threads that read
    // it without locking.
    private volatile PageDao _pageDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because the schema has no FTS shadow tables and no views.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Page");
    }

    @Override
    public void clearAllTables() {
        // Room throws here if called on the main thread, since the delete, checkpoint and vacuum
        // below all block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete runs in a Room transaction so invalidation observers are notified once it
            // commits.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Page`");
            super.setTransactionSuccessful();
        } finally {
            // The following steps are in `finally`, so they run even when the delete fails and the
            // transaction rolls back.
            super.endTransaction();
            // A full WAL checkpoint moves the deleted pages into the main file before VACUUM
            // shrinks it; the cursor is closed at once to free it.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped when a caller's outer
            // transaction is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 320 passed to the delegate is the schema version the open helper compares with the
        // stored file version.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(320) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // The `id` text column is the primary key, `cid` is a nullable blob, and
                // `sequence` is a required integer; this must match `onValidateSchema` exactly.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Page` (`id` TEXT NOT NULL, `cid` BLOB, "
                        + "`sequence` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,"
                        + "identity_hash TEXT)");
                // The master table stores the same identity hash that is passed to the open
                // helper, which compares it on later opens to detect a changed schema.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash)"
                        + " VALUES(42, 'f28524d37f4c923b1adab3007134c17a')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Page`");
                // After the table is dropped, each registered callback is told that a destructive
                // migration took place.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database is stored and the invalidation tracker set up before user callbacks
                // run, so callbacks that query the DAO find a working tracker.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Drops any FTS sync triggers before migrations run; with no FTS tables here there
                // are none to find.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Lists the expected columns: `id` is not null at primary-key position 1, `cid` is
                // nullable, and `sequence` is not null; position 0 means not part of the key.
                final HashMap<String, TableInfo.Column> _columnsPage = new HashMap<String, TableInfo.Column>(3);
                _columnsPage.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPage.put("cid", new TableInfo.Column("cid", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPage.put("sequence", new TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPage = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPage = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPage = new TableInfo("Page", _columnsPage, _foreignKeysPage, _indicesPage);
                // Reads the table as it actually exists in the file, so it can be compared with
                // the expected layout.
                final TableInfo _existingPage = TableInfo.read(_db, "Page");
                if (!_infoPage.equals(_existingPage)) {
                    // On mismatch the result carries both layouts as text so the failure message
                    // shows what differs.
                    return new RoomOpenHelper.ValidationResult(false, "Page(threads.server.core.pages.Page).\n"
                            + " Expected:\n" + _infoPage + "\n"
                            + " Found:\n" + _existingPage);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "f28524d37f4c923b1adab3007134c17a", "baec25470cd68e87e8fbb898f7c3ba32");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(_openCallback)
                .build();
        // The factory comes from the Room configuration, so the builder decides which SQLite
        // implementation backs the helper.
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public List<Migration> getAutoMigrations(
            Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No auto-migrations are declared, so schema changes rely on manual migrations or
        // destructive fallback.
        return Arrays.asList();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Room uses this map to check that each converter the DAO needs was supplied when the
        // database was built.
        _typeConvertersMap.put(PageDao.class, PageDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public PageDao pageDao() {
        // Double-checked locking: the fast path returns without locking once the DAO exists, and
        // the re-check inside the lock stops two threads from each building one.
        if (_pageDao != null) {
            return _pageDao;
        } else {
            synchronized (this) {
                if (_pageDao == null) {
                    _pageDao = new PageDao_Impl(this);
                }
                return _pageDao;
            }
        }
    }
}
