/*
 * Reads and writes tags rows, each addressed by id together with property_id and mapped to and
 * from Label objects, behind the inherited SettingDao methods. Its statements are an OR IGNORE
 * insert, a delete keyed on both columns, an UPDATE OR REPLACE that rewrites every column, and a
 * shared DELETE used by updateSetting. Most suspending writes hand a callable to
 * CoroutinesRoom.execute as a write and wrap it in an explicit transaction, while deleteMissing
 * and insertIfAbsent run the superclass body under withTransaction. findSetting reads without a
 * transaction and can be cancelled; updateSetting blocks the calling thread. Timestamps pass
 * through this instance's Converters in both directions.
 */
package app.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chats.converter.Converters;
import app.chats.entity.Label;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public final class TagDaoImpl extends SettingDao {
    private final RoomDatabase __db;
    private final SharedSQLiteStatement __deleteStatement;
    private final EntityDeletionOrUpdateAdapter<Label> __deletionAdapterOfLabel;
    private final EntityInsertionAdapter<Label> __insertionAdapterOfLabel;
    private final EntityDeletionOrUpdateAdapter<Label> __updateAdapterOfLabel;
    /**
     * One Converters shared by the insert, update and read paths, so created_at and updated_at are
     * formatted and parsed by the same instance.
     */
    private final Converters __converters = new Converters();

    public TagDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        // OR IGNORE turns an insert that breaks a uniqueness constraint into a no-op: the existing
        // row stays unchanged and the new label is dropped without an error.
        this.__insertionAdapterOfLabel = new EntityInsertionAdapter<Label>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR IGNORE INTO `tags` (`id`,`property_id`,`name`,`color_id`,`color`,`created_at`,`updated_at`,`count`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Label label) {
                // id goes through bindLong and is never NULL; property_id and name become NULL
                // when their getters return null.
                statement.bindLong(1, label.getId());
                if (label.getPropertyId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, label.getPropertyId());
                }
                if (label.getName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, label.getName());
                }
                // color_id holds getColorId() and count holds getCount(). The read in
                // findSetting depends on this same mapping, so a change here must be mirrored
                // there.
                statement.bindLong(4, label.getColorId());
                if (label.getColor() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, label.getColor());
                }
                // A null from formatDateTime leaves the timestamp column NULL; findSetting later
                // reads that NULL and passes null to parseDateTime.
                String formatDateTime = TagDaoImpl.this.__converters.formatDateTime(label.getCreatedAt());
                if (formatDateTime == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, formatDateTime);
                }
                String formatDateTime2 = TagDaoImpl.this.__converters.formatDateTime(label.getUpdatedAt());
                if (formatDateTime2 == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, formatDateTime2);
                }
                statement.bindLong(8, label.getCount());
            }
        };
        // Matches on both key columns, so a row with the same id but another property_id is left
        // alone.
        this.__deletionAdapterOfLabel = new EntityDeletionOrUpdateAdapter<Label>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `tags` WHERE `id` = ? AND `property_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Label label) {
                statement.bindLong(1, label.getId());
                // A null property_id binds NULL; because property_id = NULL is never true in SQL,
                // such a label matches no row and nothing is deleted.
                if (label.getPropertyId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, label.getPropertyId());
                }
            }
        };
        // With OR REPLACE, if the new values break a uniqueness constraint held by another row,
        // SQLite deletes that other row instead of aborting the update.
        this.__updateAdapterOfLabel = new EntityDeletionOrUpdateAdapter<Label>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR REPLACE `tags` SET `id` = ?,`property_id` = ?,`name` = ?,`color_id` = ?,`color` = ?,`created_at` = ?,`updated_at` = ?,`count` = ? WHERE `id` = ? AND `property_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Label label) {
                // Slots 1 to 8 are the SET values, in the same order as the insert's columns.
                // Slots 9 and 10 come from the same label as slots 1 and 2, so the key is
                // rewritten to itself and only the other columns change.
                statement.bindLong(1, label.getId());
                if (label.getPropertyId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, label.getPropertyId());
                }
                if (label.getName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, label.getName());
                }
                statement.bindLong(4, label.getColorId());
                if (label.getColor() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, label.getColor());
                }
                String formatDateTime = TagDaoImpl.this.__converters.formatDateTime(label.getCreatedAt());
                if (formatDateTime == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, formatDateTime);
                }
                String formatDateTime2 = TagDaoImpl.this.__converters.formatDateTime(label.getUpdatedAt());
                if (formatDateTime2 == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, formatDateTime2);
                }
                statement.bindLong(8, label.getCount());
                // key columns of the WHERE clause
                statement.bindLong(9, label.getId());
                // As in the delete adapter, a null property_id means the WHERE clause matches no
                // row, so the update changes nothing.
                if (label.getPropertyId() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, label.getPropertyId());
                }
            }
        };
        // Compiled once and lent out while free; updateSetting binds id at slot 1 and property_id
        // at slot 2.
        this.__deleteStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM tags WHERE id = ? AND property_id = ?";
            }
        };
    }

    // This DAO needs no type converters from the database.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    protected Object deleteAllRaw(final List<? extends Label> list, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                TagDaoImpl.this.__db.beginTransaction();
                try {
                    TagDaoImpl.this.__updateAdapterOfLabel.handleMultiple(list);
                    TagDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    TagDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteMissing(final List<? extends Label> list, Continuation<? super Unit> continuation) {
        // runs the inherited implementation inside a single transaction
        return RoomDatabaseKt.withTransaction(this.__db, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> transactionContinuation) {
                // If the superclass body throws, withTransaction rolls back every write made
                // inside the transaction.
                return TagDaoImpl.super.deleteMissing(list, transactionContinuation);
            }
        }, continuation);
    }

    @Override
    public Object findSetting(final long id, final String propertyId, Continuation<? super Label> continuation) {
        // The query comes from Room's shared pool with two slots. It is bound here, before the
        // callable runs, and returned by release in the finally block, so it must not be touched
        // after the callable ends.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM tags WHERE id = ? AND property_id = ?", 2);
        query.bindLong(1, id);
        // A null propertyId binds NULL, which no row's property_id equals, so findSetting then
        // returns null.
        if (propertyId == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, propertyId);
        }
        // The signal lets Room cancel the running query when the calling coroutine is cancelled.
        CancellationSignal signal = DBUtil.createCancellationSignal();
        // The false flag marks a read, so the callable runs without a transaction.
        return CoroutinesRoom.execute(this.__db, false, signal, new Callable<Label>() {
            @Override
            public Label call() throws Exception {
                Label label;
                Cursor cursor = DBUtil.query(TagDaoImpl.this.__db, query, false, null);
                try {
                    // getColumnIndexOrThrow throws if the result lacks any expected column,
                    // instead of letting a -1 index read the wrong data.
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int propertyIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "property_id");
                    int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
                    int colorIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "color_id");
                    int colorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "color");
                    int createdAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created_at");
                    int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
                    int countIndex = CursorUtil.getColumnIndexOrThrow(cursor, "count");
                    // Only the first row is read; when the key matches none, the method yields
                    // null. For example, findSetting(4, "a") with no such tag returns null rather
                    // than throwing.
                    if (cursor.moveToFirst()) {
                        // Nullable text columns are checked with isNull so that SQL NULL becomes
                        // Java null; both timestamp strings, which may be null, go through
                        // parseDateTime.
                        label = new Label(cursor.getLong(idIndex), cursor.isNull(propertyIdIndex) ? null : cursor.getString(propertyIdIndex), cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex), cursor.getLong(colorIdIndex), cursor.isNull(colorIndex) ? null : cursor.getString(colorIndex), TagDaoImpl.this.__converters.parseDateTime(cursor.isNull(createdAtIndex) ? null : cursor.getString(createdAtIndex)), TagDaoImpl.this.__converters.parseDateTime(cursor.isNull(updatedAtIndex) ? null : cursor.getString(updatedAtIndex)), cursor.getInt(countIndex));
                    } else {
                        label = null;
                    }
                    return label;
                } finally {
                    // The finally block closes the cursor and returns the query to the pool even
                    // when building the Label throws.
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override
    protected Object insertGetId(final Label label, Continuation<? super Long> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                TagDaoImpl.this.__db.beginTransaction();
                try {
                    // Because of OR IGNORE, a label that clashes with an existing row is not
                    // written, and executeInsert then reports -1 instead of a row id.
                    long l = TagDaoImpl.this.__insertionAdapterOfLabel.insertAndReturnId(label);
                    TagDaoImpl.this.__db.setTransactionSuccessful();
                    return Long.valueOf(l);
                } finally {
                    TagDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    protected Object insertAllGetIds(final List<? extends Label> list, Continuation<? super List<Long>> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                TagDaoImpl.this.__db.beginTransaction();
                try {
                    // One id per label in list order, with -1 for each label skipped by OR IGNORE;
                    // the whole batch commits together.
                    List<Long> ids = TagDaoImpl.this.__insertionAdapterOfLabel.insertAndReturnIdsList(list);
                    TagDaoImpl.this.__db.setTransactionSuccessful();
                    return ids;
                } finally {
                    TagDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    protected Object insertAllRaw(final List<? extends Label> list, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                TagDaoImpl.this.__db.beginTransaction();
                try {
                    TagDaoImpl.this.__deletionAdapterOfLabel.handleMultiple(list);
                    TagDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    TagDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object insertIfAbsent(final Label label, Continuation<? super Unit> continuation) {
        // runs the inherited implementation inside a single transaction
        return RoomDatabaseKt.withTransaction(this.__db, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> transactionContinuation) {
                return TagDaoImpl.super.insertIfAbsent(label, transactionContinuation);
            }
        }, continuation);
    }

    @Override
    protected Object delete(final Label label, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                TagDaoImpl.this.__db.beginTransaction();
                try {
                    TagDaoImpl.this.__updateAdapterOfLabel.handle(label);
                    TagDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    TagDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public void updateSetting(long id, String propertyId) {
        // Throws if called from inside a suspending transaction such as one opened by
        // withTransaction, since this blocking call runs on the caller's thread rather than on
        // that transaction's dispatcher.
        this.__db.assertNotSuspendingTransaction();
        // acquire lends the shared statement, or a new one if it is busy; release in the finally
        // block returns it even when the statement throws.
        SupportSQLiteStatement statement = this.__deleteStatement.acquire();
        statement.bindLong(1, id);
        // A null propertyId binds NULL and matches no row, so nothing changes.
        if (propertyId == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, propertyId);
        }
        this.__db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__deleteStatement.release(statement);
        }
    }
}
