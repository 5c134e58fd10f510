/*
 * Reads and writes rows of the properties table for Room, each row keyed by the pair (id,
 * owner_id). The constructor builds three statement adapters once, all sharing one database
 * handle: an OR IGNORE insert, a delete by key, and an UPDATE OR REPLACE by key. The suspending
 * single-step writes each wrap one adapter call in their own transaction through
 * CoroutinesRoom.execute. insertIfAbsent, deleteMissing and upsertAll instead run the TagDao
 * implementations inside withTransaction, so all their steps commit or roll back together.
 * deleteTagsByIds and findTagsByIds build their IN (...) lists with one placeholder per id at call
 * time.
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
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chats.entity.FieldDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * Room-backed implementation of TagDao over properties, the custom property values that an
 * entity (owner_id, of kind entity_type) holds. A row is keyed by (id, owner_id).
 */
public final class PropertyDaoImpl extends TagDao {
    /**
     * Every adapter compiles against this database, and every transaction in this class begins and
     * ends on it.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<FieldDefinition> __insertionAdapterOfFieldDefinition;
    private final EntityDeletionOrUpdateAdapter<FieldDefinition> __deletionAdapterOfFieldDefinition;
    private final EntityDeletionOrUpdateAdapter<FieldDefinition> __updateAdapterOfFieldDefinition;

    /**
     * The adapters only hold SQL text and binding logic, so creating them here runs no query.
     */
    public PropertyDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfFieldDefinition = new EntityInsertionAdapter<FieldDefinition>(__db) {
            @Override
            public String createQuery() {
                // OR IGNORE leaves a row whose key already exists untouched and reports -1 as its
                // id, which is how insertIfAbsent and deleteMissing tell skipped rows apart.
                return "INSERT OR IGNORE INTO `properties` (`id`,`owner_id`,`name`,`data_type`,`entity_type`,`field`,`string_value`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, FieldDefinition property) {
                // Bind positions follow the column list in createQuery: 1 is id, 2 is owner_id, 3
                // is name (taken from getStringId), 4 to 6 are data_type, entity_type and field,
                // and 7 is string_value (taken from getExtra).
                statement.bindLong(1, property.getId());
                statement.bindLong(2, property.getOwnerId());
                // The four text columns from name to field are bound with bindString and have no
                // null check, so only string_value can be written as NULL.
                statement.bindString(3, property.getStringId());
                statement.bindString(4, property.getDataType());
                statement.bindString(5, property.getEntityType());
                statement.bindString(6, property.getField());
                // A null extra is stored as SQL NULL, and findTagsByIds turns that NULL back into
                // null when it reads the row.
                if (property.getExtra() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, property.getExtra());
                }
            }
        };
        this.__deletionAdapterOfFieldDefinition = new EntityDeletionOrUpdateAdapter<FieldDefinition>(__db) {
            @Override
            public String createQuery() {
                // The delete matches on both key columns, so a property with the same id under
                // another owner is left alone.
                return "DELETE FROM `properties` WHERE `id` = ? AND `owner_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, FieldDefinition property) {
                statement.bindLong(1, property.getId());
                statement.bindLong(2, property.getOwnerId());
            }
        };
        this.__updateAdapterOfFieldDefinition = new EntityDeletionOrUpdateAdapter<FieldDefinition>(__db) {
            @Override
            public String createQuery() {
                // SET rewrites every column, including both key columns. Positions 1 to 2 and 8 to
                // 9 read the same getters, so the row keeps its key. OR REPLACE settles any
                // constraint conflict raised by the new values by removing the conflicting row.
                return "UPDATE OR REPLACE `properties` SET `id` = ?,`owner_id` = ?,`name` = ?,`data_type` = ?,`entity_type` = ?,`field` = ?,`string_value` = ? WHERE `id` = ? AND `owner_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, FieldDefinition property) {
                statement.bindLong(1, property.getId());
                statement.bindLong(2, property.getOwnerId());
                statement.bindString(3, property.getStringId());
                statement.bindString(4, property.getDataType());
                statement.bindString(5, property.getEntityType());
                statement.bindString(6, property.getField());
                if (property.getExtra() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, property.getExtra());
                }
                // Positions 8 and 9 fill the WHERE clause. A property with id 5 and owner 12
                // updates only row (5, 12); when that row is absent, nothing changes.
                statement.bindLong(8, property.getId());
                statement.bindLong(9, property.getOwnerId());
            }
        };
    }

    // This DAO needs no type converters from the database.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Inserts one row and returns its rowid, or -1 when OR IGNORE skipped it because the key
     * already exists.
     */
    @Override
    protected Object insertGetId(final FieldDefinition property, Continuation<? super Long> continuation) {
        // With true, Room runs the callable on its transaction dispatcher, or directly when the
        // caller is already inside a withTransaction block. The explicit begin and end below then
        // scope the insert.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                PropertyDaoImpl.this.__db.beginTransaction();
                try {
                    final long id = PropertyDaoImpl.this.__insertionAdapterOfFieldDefinition.insertAndReturnId(property);
                    PropertyDaoImpl.this.__db.setTransactionSuccessful();
                    return id;
                } finally {
                    PropertyDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Inserts all rows in one transaction. Each entry of the result is a rowid, or -1 for a
     * skipped duplicate key, in list order.
     */
    @Override
    protected Object insertAllGetIds(final List<? extends FieldDefinition> list, Continuation<? super List<Long>> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                PropertyDaoImpl.this.__db.beginTransaction();
                try {
                    // Rows are inserted one by one under one transaction. An exception on any row
                    // rolls back the earlier rows, but a duplicate that OR IGNORE skips is not an
                    // exception and does not roll anything back.
                    final List<Long> ids = PropertyDaoImpl.this.__insertionAdapterOfFieldDefinition.insertAndReturnIdsList(list);
                    PropertyDaoImpl.this.__db.setTransactionSuccessful();
                    return ids;
                } finally {
                    PropertyDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    protected Object insertAllRaw(final List<? extends FieldDefinition> list, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PropertyDaoImpl.this.__db.beginTransaction();
                try {
                    PropertyDaoImpl.this.__deletionAdapterOfFieldDefinition.handleMultiple(list);
                    PropertyDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PropertyDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    protected Object deleteAllRaw(final List<? extends FieldDefinition> list, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PropertyDaoImpl.this.__db.beginTransaction();
                try {
                    PropertyDaoImpl.this.__updateAdapterOfFieldDefinition.handleMultiple(list);
                    PropertyDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PropertyDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Updates the row that matches the key. If no row has that key, nothing changes.
     */
    @Override
    protected Object delete(final FieldDefinition property, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PropertyDaoImpl.this.__db.beginTransaction();
                try {
                    PropertyDaoImpl.this.__updateAdapterOfFieldDefinition.handle(property);
                    PropertyDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PropertyDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Inside withTransaction, the nested CoroutinesRoom.execute calls made by the inherited code
     * join this transaction instead of opening their own. Its lookup and insert therefore see one
     * consistent table.
     */
    @Override
    public Object insertIfAbsent(final FieldDefinition property, Continuation<? super Unit> continuation) {
        // runs the inherited implementation inside a single transaction
        return RoomDatabaseKt.withTransaction(this.__db, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> transactionContinuation) {
                return PropertyDaoImpl.super.insertIfAbsent(property, transactionContinuation);
            }
        }, continuation);
    }

    /**
     * The inherited steps share one transaction, so an exception in any of them undoes the
     * deletions already made.
     */
    @Override
    public Object deleteMissing(final List<? extends FieldDefinition> list, Continuation<? super Unit> continuation) {
        // runs the inherited implementation inside a single transaction
        return RoomDatabaseKt.withTransaction(this.__db, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> transactionContinuation) {
                return PropertyDaoImpl.super.deleteMissing(list, transactionContinuation);
            }
        }, continuation);
    }

    @Override
    public Object upsertAll(final List<? extends FieldDefinition> list, final Function1<? super Continuation<? super List<? extends FieldDefinition>>, ?> block, Continuation<? super Unit> continuation) {
        // runs the inherited implementation inside a single transaction, so the stale rows that
        // block reports go together with the upsert of list
        return RoomDatabaseKt.withTransaction(this.__db, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> transactionContinuation) {
                return PropertyDaoImpl.super.upsertAll(list, block, transactionContinuation);
            }
        }, continuation);
    }

    /**
     * Deletes every property whose id is in keys. Not suspending: like TagDaoImpl.updateSetting it
     * runs on the calling thread, which must not be the main thread.
     */
    @Override
    public void deleteTagsByIds(final List<Long> keys) {
        // This throws when the current thread is inside a suspending transaction, such as one
        // opened by withTransaction above. The method must therefore be called outside those
        // blocks.
        this.__db.assertNotSuspendingTransaction();
        // one placeholder per id: two ids give "IN (?,?)"
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("DELETE FROM properties WHERE id IN (");
        // An empty keys list produces "IN ()", which SQLite accepts and which deletes no row.
        StringUtil.appendPlaceholders(builder, keys.size());
        builder.append(")");
        SupportSQLiteStatement statement = this.__db.compileStatement(builder.toString());
        int i = 1;
        for (Long l : keys) {
            // A null key binds NULL, which no IN comparison matches, so it deletes nothing; the
            // position counter still advances to keep later keys aligned.
            if (l == null) {
                statement.bindNull(i);
            } else {
                statement.bindLong(i, l.longValue());
            }
            i++;
        }
        // The statement is compiled and bound before the transaction starts; only its execution
        // runs inside the transaction.
        this.__db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Returns the properties that the owners in ids of kind type hold, in table order. An empty
     * ids list gives an empty list.
     */
    @Override
    public Object findTagsByIds(final List<Long> ids, final String type, Continuation<? super List<FieldDefinition>> continuation) {
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("SELECT * FROM properties WHERE owner_id IN (");
        // size counts null ids too, so the number of placeholders always equals the number of
        // binds in the loop.
        final int size = ids.size();
        StringUtil.appendPlaceholders(builder, size);
        builder.append(") AND entity_type = ?");
        // The query takes size + 1 arguments. For example, ids [3, 8] with type "deal" produce
        // "owner_id IN (?,?) AND entity_type = ?", with 3, 8 and "deal" bound at positions 1 to 3.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), size + 1);
        int i = 1;
        for (Long l : ids) {
            if (l == null) {
                query.bindNull(i);
            } else {
                query.bindLong(i, l.longValue());
            }
            i++;
        }
        // After the loop, i equals size + 1, the position of entity_type. A null type binds NULL,
        // and "entity_type = NULL" is never true, so the result is then empty.
        if (type == null) {
            query.bindNull(i);
        } else {
            query.bindString(i, type);
        }
        // The signal lets cancelling the coroutine abort the running query.
        CancellationSignal signal = DBUtil.createCancellationSignal();
        // false marks a plain read, run outside any transaction. The signal lets cancelling the
        // coroutine abort the cursor query.
        return CoroutinesRoom.execute(this.__db, false, signal, new Callable<List<FieldDefinition>>() {
            @Override
            public List<FieldDefinition> call() throws Exception {
                Cursor cursor = DBUtil.query(PropertyDaoImpl.this.__db, query, false, null);
                try {
                    // getColumnIndexOrThrow fails as soon as a column is missing, so a schema
                    // mismatch surfaces here rather than as misplaced values.
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int ownerIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "owner_id");
                    // The name column fills the constructor's third argument, the same value that
                    // bind writes from getStringId.
                    int stringIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
                    int dataTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "data_type");
                    int entityTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "entity_type");
                    int fieldIndex = CursorUtil.getColumnIndexOrThrow(cursor, "field");
                    int extraIndex = CursorUtil.getColumnIndexOrThrow(cursor, "string_value");
                    List<FieldDefinition> result = new ArrayList<FieldDefinition>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Constructor arguments follow column order. Only string_value is checked
                        // for NULL, matching the one nullable binding on insert.
                        result.add(new FieldDefinition(cursor.getLong(idIndex), cursor.getLong(ownerIdIndex), cursor.getString(stringIdIndex), cursor.getString(dataTypeIndex), cursor.getString(entityTypeIndex), cursor.getString(fieldIndex), cursor.isNull(extraIndex) ? null : cursor.getString(extraIndex)));
                    }
                    return result;
                } finally {
                    // Closing the cursor and releasing the query run even when reading fails.
                    // release returns the query to Room's pool, so the query object must not be
                    // used afterwards.
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }
}
