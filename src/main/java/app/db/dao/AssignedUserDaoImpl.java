/*
 * Stores and reads the users assigned to one entity in the assigned_user table, where a row is
 * keyed by entity_type, entity_id and user_id together. The constructor builds the Room adapters
 * and the shared delete statement once. Each suspend method then runs its SQL through
 * CoroutinesRoom.execute, and writes are wrapped in beginTransaction, setTransactionSuccessful and
 * endTransaction, so a throw rolls them back. insertIfAbsent and deleteMissing keep the parent's
 * logic but run it inside withTransaction, so all the statements it issues commit together. In
 * binding and in reading, an EntityAvatar's getEntityId fills user_id and its getLocalId fills
 * entity_id.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chats.entity.EntityAvatar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * Room-backed implementation of ChapterDao over assigned_user: the users assigned to an entity
 * (entity_type, entity_id), with the display fields kept in the row itself.
 */
public final class AssignedUserDaoImpl extends ChapterDao {
    /**
     * Every statement, transaction and query of this DAO goes through this database, and the
     * adapters below are bound to the same instance.
     */
    private final RoomDatabase __db;
    /**
     * Builds the seven-column insert for one EntityAvatar; insertGetId and insertAllGetIds both
     * use it.
     */
    private final EntityInsertionAdapter<EntityAvatar> __insertionAdapterOfEntityAvatar;
    /**
     * Deletes one row matched by its full three-column key.
     */
    private final EntityDeletionOrUpdateAdapter<EntityAvatar> __deletionAdapterOfEntityAvatar;
    /**
     * Finds a row by its three-column key and rewrites all seven of its columns from the
     * EntityAvatar.
     */
    private final EntityDeletionOrUpdateAdapter<EntityAvatar> __updateAdapterOfEntityAvatar;
    /**
     * Holds the delete of a whole entity's assignment. deleteChapters acquires it for one call and
     * releases it afterwards, so later calls can reuse it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteChapters;

    /**
     * In each adapter, createQuery and bind must agree position by position: each ? in the SQL is
     * filled by the bind call with the same index, and a mismatch would write a value into the
     * wrong column.
     */
    public AssignedUserDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfEntityAvatar = new EntityInsertionAdapter<EntityAvatar>(__db) {
            @Override
            public String createQuery() {
                // OR IGNORE leaves a row whose key already exists untouched and reports -1 as its
                // id, which is how insertIfAbsent and deleteMissing tell skipped rows apart.
                return "INSERT OR IGNORE INTO `assigned_user` (`entity_type`,`user_id`,`entity_id`,`display_name`,`avatar_color`,`avatar_letters`,`image_url`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, EntityAvatar avatar) {
                // Position 2 is user_id, filled from getEntityId, and position 3 is entity_id,
                // filled from getLocalId. loadChapterPage reads the columns back in the same
                // pairing, so changing one side alone would swap user and entity ids.
                statement.bindString(1, avatar.getEntity());
                statement.bindLong(2, avatar.getEntityId());
                statement.bindLong(3, avatar.getLocalId());
                statement.bindString(4, avatar.getDisplayName());
                statement.bindString(5, avatar.getAvatarColor());
                statement.bindString(6, avatar.getAvatarLetters());
                // image_url is the only column bound with a null check. A null getNote becomes SQL
                // NULL, while the other strings go to bindString directly.
                if (avatar.getNote() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, avatar.getNote());
                }
            }
        };
        this.__deletionAdapterOfEntityAvatar = new EntityDeletionOrUpdateAdapter<EntityAvatar>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `assigned_user` WHERE `entity_type` = ? AND `entity_id` = ? AND `user_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, EntityAvatar avatar) {
                statement.bindString(1, avatar.getEntity());
                // This WHERE clause lists entity_id before user_id, so getLocalId goes to position
                // 2 and getEntityId to position 3, the reverse of the insert's order.
                statement.bindLong(2, avatar.getLocalId());
                statement.bindLong(3, avatar.getEntityId());
            }
        };
        this.__updateAdapterOfEntityAvatar = new EntityDeletionOrUpdateAdapter<EntityAvatar>(__db) {
            @Override
            public String createQuery() {
                // With OR REPLACE, if the rewritten key collides with another existing row, SQLite
                // deletes that other row instead of failing the update.
                return "UPDATE OR REPLACE `assigned_user` SET `entity_type` = ?,`user_id` = ?,`entity_id` = ?,`display_name` = ?,`avatar_color` = ?,`avatar_letters` = ?,`image_url` = ? WHERE `entity_type` = ? AND `entity_id` = ? AND `user_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, EntityAvatar avatar) {
                statement.bindString(1, avatar.getEntity());
                statement.bindLong(2, avatar.getEntityId());
                statement.bindLong(3, avatar.getLocalId());
                statement.bindString(4, avatar.getDisplayName());
                statement.bindString(5, avatar.getAvatarColor());
                statement.bindString(6, avatar.getAvatarLetters());
                if (avatar.getNote() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, avatar.getNote());
                }
                // Positions 8 to 10 bind the WHERE key from the same avatar, so the row is found
                // by the key the object already carries, and the key columns are set again to
                // those same values.
                statement.bindString(8, avatar.getEntity());
                statement.bindLong(9, avatar.getLocalId());
                statement.bindLong(10, avatar.getEntityId());
            }
        };
        this.__preparedStmtOfDeleteChapters = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM assigned_user WHERE entity_type = ? AND entity_id = ?";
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
    protected Object insertGetId(final EntityAvatar avatar, Continuation<? super Long> continuation) {
        // The true argument runs the callable on Room's transaction executor. The explicit
        // transaction then commits the insert only if setTransactionSuccessful is reached before
        // endTransaction runs in finally.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                AssignedUserDaoImpl.this.__db.beginTransaction();
                try {
                    final long id = AssignedUserDaoImpl.this.__insertionAdapterOfEntityAvatar.insertAndReturnId(avatar);
                    AssignedUserDaoImpl.this.__db.setTransactionSuccessful();
                    return id;
                } finally {
                    AssignedUserDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Inserts all rows in one transaction. Each entry of the result is a rowid, or -1 for a
     * skipped duplicate key, in list order.
     */
    @Override
    protected Object insertAllGetIds(final List<? extends EntityAvatar> list, Continuation<? super List<Long>> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                AssignedUserDaoImpl.this.__db.beginTransaction();
                try {
                    // Gives one id per element of the list, in the same order; an empty list
                    // inserts nothing and gives an empty list.
                    final List<Long> ids = AssignedUserDaoImpl.this.__insertionAdapterOfEntityAvatar.insertAndReturnIdsList(list);
                    AssignedUserDaoImpl.this.__db.setTransactionSuccessful();
                    return ids;
                } finally {
                    AssignedUserDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    protected Object insertAllRaw(final List<? extends EntityAvatar> list, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                AssignedUserDaoImpl.this.__db.beginTransaction();
                try {
                    AssignedUserDaoImpl.this.__deletionAdapterOfEntityAvatar.handleMultiple(list);
                    AssignedUserDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    AssignedUserDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    protected Object deleteAllRaw(final List<? extends EntityAvatar> list, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                AssignedUserDaoImpl.this.__db.beginTransaction();
                try {
                    AssignedUserDaoImpl.this.__updateAdapterOfEntityAvatar.handleMultiple(list);
                    AssignedUserDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    AssignedUserDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Updates the row that matches the key. If no row has that key, nothing changes.
     */
    @Override
    protected Object delete(final EntityAvatar avatar, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                AssignedUserDaoImpl.this.__db.beginTransaction();
                try {
                    AssignedUserDaoImpl.this.__updateAdapterOfEntityAvatar.handle(avatar);
                    AssignedUserDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    AssignedUserDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * withTransaction suspends until the block finishes. The inherited method receives
     * transactionContinuation, so the DAO calls it makes share this one transaction, and a failure
     * part way undoes all of its writes.
     */
    @Override
    public Object insertIfAbsent(final EntityAvatar avatar, Continuation<? super Unit> continuation) {
        // runs the inherited implementation inside a single transaction
        return RoomDatabaseKt.withTransaction(this.__db, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> transactionContinuation) {
                // Calling super rather than this keeps the call from re-entering this override and
                // opening the transaction again without end.
                return AssignedUserDaoImpl.super.insertIfAbsent(avatar, transactionContinuation);
            }
        }, continuation);
    }

    /**
     * As with insertIfAbsent, the parent's steps run as one unit, so a failure leaves the table as
     * it was before the call.
     */
    @Override
    public Object deleteMissing(final List<? extends EntityAvatar> list, Continuation<? super Unit> continuation) {
        // runs the inherited implementation inside a single transaction
        return RoomDatabaseKt.withTransaction(this.__db, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> transactionContinuation) {
                return AssignedUserDaoImpl.super.deleteMissing(list, transactionContinuation);
            }
        }, continuation);
    }

    /**
     * Removes the listed users from one entity's assignment; an empty ids list removes none.
     */
    @Override
    public Object deleteChaptersByIds(final String type, final long id, final List<Long> ids, Continuation<? super Unit> continuation) {
        // The SQL is built on each call because the number of placeholders depends on ids. For ids
        // [5, 9] the text ends in "user_id IN (?,?)", with type at position 1, id at 2, 5 at 3 and
        // 9 at 4.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // two placeholders for the entity, then one per user id
                StringBuilder builder = StringUtil.newStringBuilder();
                builder.append("DELETE FROM assigned_user WHERE entity_type = ? AND entity_id = ? AND user_id IN (");
                StringUtil.appendPlaceholders(builder, ids.size());
                builder.append(")");
                SupportSQLiteStatement statement = AssignedUserDaoImpl.this.__db.compileStatement(builder.toString());
                // A null type binds NULL, and "entity_type = NULL" is never true in SQL, so a null
                // type deletes no rows.
                if (type == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, type);
                }
                statement.bindLong(2, id);
                // Counting starts at 3 because positions 1 and 2 already hold the entity type and
                // id.
                int i = 3;
                for (Long l : ids) {
                    // A null element binds NULL, which matches no user_id under IN, so it removes
                    // nothing.
                    if (l == null) {
                        statement.bindNull(i);
                    } else {
                        statement.bindLong(i, l.longValue());
                    }
                    i++;
                }
                // The transaction wraps only the execution; the statement was compiled and bound
                // before it began.
                AssignedUserDaoImpl.this.__db.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    AssignedUserDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    AssignedUserDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Removes every user assigned to one entity.
     */
    @Override
    public Object deleteChapters(final String type, final long id, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The shared statement is bound afresh on each call. The release in finally, after
                // endTransaction, hands it back even when the delete throws.
                SupportSQLiteStatement statement = AssignedUserDaoImpl.this.__preparedStmtOfDeleteChapters.acquire();
                if (type == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, type);
                }
                statement.bindLong(2, id);
                AssignedUserDaoImpl.this.__db.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    AssignedUserDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    AssignedUserDaoImpl.this.__db.endTransaction();
                    AssignedUserDaoImpl.this.__preparedStmtOfDeleteChapters.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Reads one page of 20 users assigned to one entity, in the order they were saved.
     */
    @Override
    public Object loadChapterPage(final String type, final long id, final int page, Continuation<? super List<EntityAvatar>> continuation) {
        // Page numbers start at 0 and the offset is page times 20. Page 0 reads rows 1 to 20; page
        // 2 skips 40 rows and reads rows 41 to 60 of the entity's list. A page past the end gives
        // an empty list.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM assigned_user WHERE entity_type = ? AND entity_id = ? ORDER BY rowid ASC LIMIT 20 OFFSET ? * 20", 3);
        if (type == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, type);
        }
        query.bindLong(2, id);
        query.bindLong(3, page);
        // The signal lets a cancelled calling coroutine cancel the running query.
        CancellationSignal signal = DBUtil.createCancellationSignal();
        // The false argument runs this read without a transaction.
        return CoroutinesRoom.execute(this.__db, false, signal, new Callable<List<EntityAvatar>>() {
            @Override
            public List<EntityAvatar> call() throws Exception {
                Cursor cursor = DBUtil.query(AssignedUserDaoImpl.this.__db, query, false, null);
                try {
                    // Columns are looked up by name, and a missing column throws. The user_id and
                    // entity_id indexes feed the EntityAvatar arguments in the same pairing the
                    // insert binds them in.
                    int entityIndex = CursorUtil.getColumnIndexOrThrow(cursor, "entity_type");
                    int entityIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
                    int localIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "entity_id");
                    int displayNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "display_name");
                    int avatarColorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "avatar_color");
                    int avatarLettersIndex = CursorUtil.getColumnIndexOrThrow(cursor, "avatar_letters");
                    int noteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "image_url");
                    // The list is sized from the row count, which is at most 20 for one page.
                    List<EntityAvatar> result = new ArrayList<EntityAvatar>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // image_url is the only column read with a null check, in line with the
                        // insert's binding.
                        result.add(new EntityAvatar(cursor.getString(entityIndex), cursor.getLong(entityIdIndex), cursor.getLong(localIdIndex), cursor.getString(displayNameIndex), cursor.getString(avatarColorIndex), cursor.getString(avatarLettersIndex), cursor.isNull(noteIndex) ? null : cursor.getString(noteIndex)));
                    }
                    return result;
                } finally {
                    // The cursor and the pooled query are both released even if building an
                    // EntityAvatar throws.
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * Counts the users assigned to one entity.
     */
    @Override
    public Object countChapters(final String type, final long id, Continuation<? super Integer> continuation) {
        // Uses the same entity filter as loadChapterPage, so the count divided by 20 and rounded
        // up gives the number of pages. For example, 45 users make pages 0, 1 and 2.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM assigned_user WHERE entity_type = ? AND entity_id = ?", 2);
        if (type == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, type);
        }
        query.bindLong(2, id);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, signal, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // The query goes back to Room's pool only after the cursor is closed.
                Cursor cursor = DBUtil.query(AssignedUserDaoImpl.this.__db, query, false, null);
                try {
                    // COUNT(*) always gives one row
                    return cursor.moveToFirst() ? cursor.getInt(0) : 0;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }
}
