/*
 * Carries out PageDao against the Room database with hand-bound SQL. Inserts go through an
 * insertion adapter inside a transaction; the lookup runs a pooled query, maps the first row back
 * into a Page and turns the cid blob into a content id. Both methods must agree on the column
 * names and on storing the content id in its byte form.
 */
package page;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

import model.Request;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PageDao_Impl implements PageDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Page> __insertionAdapterOfPage;

    public PageDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPage = new EntityInsertionAdapter<Page>(__db) {
            @Override
            protected String createQuery() {
                // OR REPLACE matches the interface's REPLACE strategy: a second page for the same
                // peer id overwrites the first.
                return "INSERT OR REPLACE INTO `Page` (`id`,`cid`,`sequence`) VALUES (?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, Page value) {
                // Bind positions 1 to 3 follow the column order in createQuery.
                stmt.bindString(1, value.getId());
                // The content id is stored as its bytes; a page without content stores NULL.
                if (value.getContent() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindBlob(2, value.getContent().toBytes());
                }
                stmt.bindLong(3, value.getSequence());
            }
        };
    }

    @Override
    public void insertPage(final Page page) {
        __db.assertNotSuspendingTransaction();
        // The insert runs in its own transaction, committed only if insert returns; endTransaction
        // in finally rolls back when setTransactionSuccessful was not reached.
        __db.beginTransaction();
        try {
            __insertionAdapterOfPage.insert(page);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public Page getPage(final String id) {
        final String _sql = "SELECT * FROM Page WHERE id = ?";
        // The statement comes from Room's pool with one argument slot and goes back to it in the
        // finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindString(1, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfCid = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
            final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
            final Page _result;
            // id is the primary key, so at most one row matches; no row yields null.
            if (_cursor.moveToFirst()) {
                // A blob that Request.fromBytes rejects also becomes null, so a stored page with
                // an unreadable cid loads as a page without content.
                final Request _tmpContent = _cursor.isNull(_cursorIndexOfCid) ? null
                        : Request.fromBytes(_cursor.getBlob(_cursorIndexOfCid));
                _result = new Page(_cursor.getString(_cursorIndexOfId), _tmpContent,
                        _cursor.getLong(_cursorIndexOfSequence));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // No type converters are needed because the Request column is converted inside this class.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
