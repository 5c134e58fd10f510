/*
 * Persists reactions rows built from Invitation objects; a row carries user_id, message_id, a
 * formatted created_at and a code. Inserts go through an OR REPLACE adapter that formats the date
 * with this instance's Converters. Removal by a list of message ids builds its IN clause on each
 * call. updateNote runs a shared compiled statement keyed on message_id, code and user_id, and it
 * must release that statement after each use. Each suspending method except replaceAll hands a
 * callable to CoroutinesRoom.execute as a write and wraps its statement in an explicit
 * transaction; replaceAll runs the superclass body under withTransaction.
 */
package app.db.dao;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chats.converter.Converters;
import app.chats.entity.Invitation;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public final class ReactionDaoImpl extends NoteDao {
    private final RoomDatabase __db;
    private final SharedSQLiteStatement __deleteStatement;
    private final EntityDeletionOrUpdateAdapter<Invitation> __deletionAdapterOfInvitation;
    private final EntityInsertionAdapter<Invitation> __insertionAdapterOfInvitation;
    /**
     * One Converters per DAO, used only by the insertion adapter to turn getCreatedAt() into the
     * text stored in created_at.
     */
    private final Converters __converters = new Converters();

    public ReactionDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfInvitation = new EntityInsertionAdapter<Invitation>(__db) {
            @Override
            public String createQuery() {
                // Every bind in this class uses the same column mapping: user_id holds getUserId()
                // and message_id holds getMessageId(). REPLACE deletes any row that clashes on a
                // unique key before inserting, so the new values win.
                return "INSERT OR REPLACE INTO `reactions` (`user_id`,`message_id`,`created_at`,`code`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Invitation invitation) {
                statement.bindLong(1, invitation.getUserId());
                statement.bindLong(2, invitation.getMessageId());
                String formatDateTime = ReactionDaoImpl.this.__converters.formatDateTime(invitation.getCreatedAt());
                // When formatDateTime returns null, created_at is stored as NULL rather than the
                // insert failing.
                if (formatDateTime == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, formatDateTime);
                }
                if (invitation.getCode() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, invitation.getCode());
                }
            }
        };
        this.__deletionAdapterOfInvitation = new EntityDeletionOrUpdateAdapter<Invitation>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `reactions` WHERE `code` = ? AND `message_id` = ? AND `user_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Invitation invitation) {
                // Slots follow this WHERE clause, code then message_id then user_id, not the
                // insert's column order. A null code binds NULL, and because code = NULL is never
                // true in SQL, such a row cannot be matched.
                if (invitation.getCode() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, invitation.getCode());
                }
                statement.bindLong(2, invitation.getMessageId());
                statement.bindLong(3, invitation.getUserId());
            }
        };
        // Compiled once and lent out while free; its slots are message_id, code and user_id in
        // that order, which updateNote must keep.
        this.__deleteStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM reactions WHERE message_id = ? AND code = ? AND user_id = ?";
            }
        };
    }

    // This DAO needs no type converters from the database.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object insert(final Invitation invitation, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                ReactionDaoImpl.this.__db.beginTransaction();
                try {
                    ReactionDaoImpl.this.__insertionAdapterOfInvitation.insert(invitation);
                    ReactionDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ReactionDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteNotesByIds(final List<Long> list, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                StringBuilder builder = StringUtil.newStringBuilder();
                // For [3, 7] the SQL becomes DELETE FROM reactions WHERE message_id IN (?,?), with
                // 3 bound at slot 1 and 7 at slot 2, so every reaction on both messages is
                // removed.
                builder.append("DELETE FROM reactions WHERE message_id IN (");
                // one placeholder per id
                StringUtil.appendPlaceholders(builder, list.size());
                builder.append(")");
                SupportSQLiteStatement statement = ReactionDaoImpl.this.__db.compileStatement(builder.toString());
                int i = 1;
                for (Long l : list) {
                    // A null element binds NULL, which never equals a message_id, so it removes
                    // nothing.
                    if (l == null) {
                        statement.bindNull(i);
                    } else {
                        statement.bindLong(i, l.longValue());
                    }
                    i++;
                }
                // Only the execution runs in the transaction; compiling and binding happen before
                // it.
                ReactionDaoImpl.this.__db.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    ReactionDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ReactionDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object insertAllGetIds(final List<? extends Invitation> list, Continuation<? super List<Long>> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                ReactionDaoImpl.this.__db.beginTransaction();
                try {
                    // One row id per element in list order, all committed together. Because of
                    // REPLACE, an element that clashes with an existing row replaces that row
                    // rather than aborting the batch.
                    List<Long> ids = ReactionDaoImpl.this.__insertionAdapterOfInvitation.insertAndReturnIdsList(list);
                    ReactionDaoImpl.this.__db.setTransactionSuccessful();
                    return ids;
                } finally {
                    ReactionDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object replaceAll(final List<? extends Invitation> list, final Function1<? super Continuation<? super Unit>, ?> update, Continuation<? super Unit> continuation) {
        // runs the inherited implementation inside a single transaction
        return RoomDatabaseKt.withTransaction(this.__db, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> transactionContinuation) {
                // The superclass body gets the transaction's continuation, so its database work
                // joins this transaction and is rolled back together if it throws.
                return ReactionDaoImpl.super.replaceAll(list, update, transactionContinuation);
            }
        }, continuation);
    }

    @Override
    public Object updateNote(final long messageId, final String code, final long userId, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // acquire hands out the shared statement, or a new one if another caller holds it.
                // The release in finally returns it even when executeUpdateDelete throws, so later
                // calls can reuse it.
                SupportSQLiteStatement statement = ReactionDaoImpl.this.__deleteStatement.acquire();
                statement.bindLong(1, messageId);
                String str2 = code;
                // A null code binds NULL; since code = NULL is never true, the statement then
                // removes no rows.
                if (str2 == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, str2);
                }
                statement.bindLong(3, userId);
                ReactionDaoImpl.this.__db.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    ReactionDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ReactionDaoImpl.this.__db.endTransaction();
                    ReactionDaoImpl.this.__deleteStatement.release(statement);
                }
            }
        }, continuation);
    }
}
