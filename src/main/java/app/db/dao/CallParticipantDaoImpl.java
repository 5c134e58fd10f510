/*
 * Stores call_participants rows, each a call_id and user_id pair read from an IdPair, behind the
 * inherited ImageDao methods. insert, deleteImages and insertAllGetIds each hand a callable to
 * CoroutinesRoom.execute marked as a write, and inside it open an explicit transaction so a thrown
 * exception rolls their statement back. Both insert paths share one OR REPLACE insertion adapter.
 * Bulk removal by call id builds its SQL on each call. replaceAll runs the superclass body under
 * withTransaction.
 */
package app.db.dao;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chats.entity.IdPair;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public final class CallParticipantDaoImpl extends app.db.dao.ImageDao {
    private final RoomDatabase __db;
    private final EntityDeletionOrUpdateAdapter<IdPair> __deletionAdapterOfIdPair;
    private final EntityInsertionAdapter<IdPair> __insertionAdapterOfIdPair;

    public CallParticipantDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        // The adapter holds one compiled INSERT and reuses it across calls while it is free, so
        // building it once in the constructor avoids recompiling for each insert.
        this.__insertionAdapterOfIdPair = new EntityInsertionAdapter<IdPair>(__db) {
            @Override
            public String createQuery() {
                // call_id holds getCallId() and user_id holds getUserId(). Because of REPLACE,
                // inserting a pair that already exists replaces that row instead of failing.
                return "INSERT OR REPLACE INTO `call_participants` (`call_id`,`user_id`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, IdPair idPair) {
                // Both ids go through bindLong, so neither column is ever written as NULL; slots 1
                // and 2 follow the column order in createQuery.
                statement.bindLong(1, idPair.getCallId());
                statement.bindLong(2, idPair.getUserId());
            }
        };
        // Matches only rows where both call_id and user_id equal the pair, so removing one
        // participant leaves the call's other participants in place.
        this.__deletionAdapterOfIdPair = new EntityDeletionOrUpdateAdapter<IdPair>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `call_participants` WHERE `call_id` = ? AND `user_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, IdPair idPair) {
                statement.bindLong(1, idPair.getCallId());
                statement.bindLong(2, idPair.getUserId());
            }
        };
    }

    // This DAO needs no type converters from the database.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Inserts one participant pair through the same OR REPLACE statement as insertAllGetIds.
     */
    @Override
    public Object insert(final IdPair idPair, Continuation<? super Unit> continuation) {
        // The true flag marks this as a write, so Room runs the callable on its transaction
        // dispatcher rather than the caller's thread.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                CallParticipantDaoImpl.this.__db.beginTransaction();
                try {
                    CallParticipantDaoImpl.this.__insertionAdapterOfIdPair.insert(idPair);
                    // Reached only when insert returns normally; the finally block then commits,
                    // or rolls back if an exception skipped this line.
                    CallParticipantDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    CallParticipantDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteImages(final List<Long> list, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The IN list is rebuilt on every call because its length varies. For [5, 9] the
                // SQL becomes DELETE FROM call_participants WHERE call_id IN (?,?), and the loop
                // binds 5 at slot 1 and 9 at slot 2, removing every participant of calls 5 and 9.
                StringBuilder builder = StringUtil.newStringBuilder();
                builder.append("DELETE FROM call_participants WHERE call_id IN (");
                // one placeholder per id
                StringUtil.appendPlaceholders(builder, list.size());
                builder.append(")");
                SupportSQLiteStatement statement = CallParticipantDaoImpl.this.__db.compileStatement(builder.toString());
                int i = 1;
                for (Long l : list) {
                    // A null element binds NULL, which never equals any call_id, so it removes
                    // nothing while the other ids still apply.
                    if (l == null) {
                        statement.bindNull(i);
                    } else {
                        statement.bindLong(i, l.longValue());
                    }
                    i++;
                }
                // Compiling and binding happen before the transaction starts; only the execution
                // runs inside it.
                CallParticipantDaoImpl.this.__db.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    CallParticipantDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    CallParticipantDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object insertAllGetIds(final List<? extends IdPair> list, Continuation<? super List<Long>> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                CallParticipantDaoImpl.this.__db.beginTransaction();
                try {
                    // One row id per element, in the order of list; every insert runs in this one
                    // transaction, so either all pairs are stored or none.
                    List<Long> ids = CallParticipantDaoImpl.this.__insertionAdapterOfIdPair.insertAndReturnIdsList(list);
                    CallParticipantDaoImpl.this.__db.setTransactionSuccessful();
                    return ids;
                } finally {
                    CallParticipantDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object replaceAll(final List<? extends IdPair> list, final Function1<? super Continuation<? super Unit>, ?> update, Continuation<? super Unit> continuation) {
        // runs the inherited implementation inside a single transaction
        return RoomDatabaseKt.withTransaction(this.__db, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> transactionContinuation) {
                // Passing transactionContinuation makes the superclass's database work join the
                // transaction opened by withTransaction, which rolls all of it back if the call
                // throws.
                return CallParticipantDaoImpl.super.replaceAll(list, update, transactionContinuation);
            }
        }, continuation);
    }
}
