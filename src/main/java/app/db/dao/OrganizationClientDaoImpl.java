/*
 * Keeps the organization_clients link table in Room. The constructor builds two adapters on one
 * database handle: one that inserts or replaces a pair, and one that deletes an exact pair. Each
 * suspend method passes a Callable to CoroutinesRoom.execute, which runs it on Room's transaction
 * executor and resumes the caller with the result. The explicit writes bracket their work with
 * begin, setTransactionSuccessful and end, so any throw in between rolls the change back. Removal
 * by client id builds an IN list sized to its input, and replaceAll wraps the inherited logic in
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

import app.chats.entity.IdMapping;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * Room-backed implementation of TocDao over organization_clients, whose rows are
 * (organization_id, client_id) pairs.
 */
public final class OrganizationClientDaoImpl extends TocDao {
    /**
     * Both adapters compile against this handle, and every method begins and ends its transactions
     * on it.
     */
    private final RoomDatabase __db;
    /**
     * Removes the one row equal to both ids of the mapping; a pair that is not stored deletes
     * nothing.
     */
    private final EntityDeletionOrUpdateAdapter<IdMapping> __deletionAdapterOfIdMapping;
    /**
     * Used by both insert and insertAllGetIds, so both replace an equal pair instead of failing on
     * it.
     */
    private final EntityInsertionAdapter<IdMapping> __insertionAdapterOfIdMapping;

    public OrganizationClientDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfIdMapping = new EntityInsertionAdapter<IdMapping>(__db) {
            @Override
            public String createQuery() {
                // organization_id holds getOrganizationId() and client_id holds getClientId().
                // Because of REPLACE, inserting an existing pair replaces that row.
                return "INSERT OR REPLACE INTO `organization_clients` (`organization_id`,`client_id`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, IdMapping idMapping) {
                // Index 1 takes the organization and index 2 the client, in the INSERT's column
                // order.
                statement.bindLong(1, idMapping.getOrganizationId());
                statement.bindLong(2, idMapping.getClientId());
            }
        };
        this.__deletionAdapterOfIdMapping = new EntityDeletionOrUpdateAdapter<IdMapping>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `organization_clients` WHERE `organization_id` = ? AND `client_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, IdMapping idMapping) {
                // These bind in the WHERE clause's order; a pair given with its ids swapped would
                // match another row.
                statement.bindLong(1, idMapping.getOrganizationId());
                statement.bindLong(2, idMapping.getClientId());
            }
        };
    }

    // This DAO needs no type converters from the database.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Removes the organization links of every client whose id is in the list, with one statement
     * inside one transaction; an empty list removes none.
     */
    @Override
    public Object deleteTocs(final List<Long> ids, Continuation<? super Unit> continuation) {
        // The true flag marks a write transaction, so the work runs on Room's transaction executor
        // and the calling coroutine suspends until it ends.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // one placeholder per id: two ids give "IN (?,?)"
                StringBuilder builder = StringUtil.newStringBuilder();
                builder.append("DELETE FROM organization_clients WHERE client_id IN (");
                StringUtil.appendPlaceholders(builder, ids.size());
                builder.append(")");
                SupportSQLiteStatement statement = OrganizationClientDaoImpl.this.__db.compileStatement(builder.toString());
                // Indexes are 1-based: ids [4, 8] fill the first ? with 4 and the second with 8.
                int i = 1;
                for (Long l : ids) {
                    // A null binds as NULL, and client_id IN (NULL) matches no row, so that entry
                    // deletes nothing.
                    if (l == null) {
                        statement.bindNull(i);
                    } else {
                        statement.bindLong(i, l.longValue());
                    }
                    i++;
                }
                // The success mark comes only after executeUpdateDelete returns, so if the delete
                // throws, endTransaction undoes it.
                OrganizationClientDaoImpl.this.__db.beginTransaction();
                try {
                    // The affected row count is dropped, so a failure reaches the caller only as
                    // the exception thrown from here.
                    statement.executeUpdateDelete();
                    OrganizationClientDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    OrganizationClientDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Inserts one row through the same OR REPLACE statement as insertAllGetIds.
     */
    @Override
    public Object insert(final IdMapping idMapping, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in
                // finally rolls back the partial write.
                OrganizationClientDaoImpl.this.__db.beginTransaction();
                try {
                    OrganizationClientDaoImpl.this.__insertionAdapterOfIdMapping.insert(idMapping);
                    OrganizationClientDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    OrganizationClientDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Inserts all rows in one transaction: either every row is written or none is. The returned
     * rowids follow input order.
     */
    @Override
    public Object insertAllGetIds(final List<? extends IdMapping> list, Continuation<? super List<Long>> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                OrganizationClientDaoImpl.this.__db.beginTransaction();
                try {
                    // One id per mapping; with an empty list nothing is written and the returned
                    // list is empty.
                    final List<Long> ids = OrganizationClientDaoImpl.this.__insertionAdapterOfIdMapping.insertAndReturnIdsList(list);
                    OrganizationClientDaoImpl.this.__db.setTransactionSuccessful();
                    return ids;
                } finally {
                    OrganizationClientDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * withTransaction holds a single transaction across the inherited body's suspensions and rolls
     * back all of its writes if it throws.
     */
    @Override
    public Object replaceAll(final List<? extends IdMapping> list, final Function1<? super Continuation<? super Unit>, ?> update, Continuation<? super Unit> continuation) {
        // runs the inherited implementation inside a single transaction
        return RoomDatabaseKt.withTransaction(this.__db, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> transactionContinuation) {
                // super is required here: calling replaceAll on this would enter this override
                // again and recurse without end.
                return OrganizationClientDaoImpl.super.replaceAll(list, update, transactionContinuation);
            }
        }, continuation);
    }
}
