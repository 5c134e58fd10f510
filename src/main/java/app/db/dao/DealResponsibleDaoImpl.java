/*
 * Writes (deal_id, user_id) pairs of the deal_responsible table through Room for SearchDao. Each
 * write runs through CoroutinesRoom.execute and opens its own transaction on the database given to
 * the constructor. Single and batch inserts share one OR REPLACE statement, and replaceAll wraps
 * the inherited SearchDao logic in withTransaction so all its steps commit or roll back together.
 */
package app.db.dao;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chats.entity.SearchItem;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * Room-backed implementation of SearchDao over deal_responsible, whose rows are (deal_id, user_id)
 * pairs.
 */
public final class DealResponsibleDaoImpl extends SearchDao {
    /**
     * The database that both adapters compile their statements on and that every write method
     * opens its transaction on.
     */
    private final RoomDatabase __db;
    private final EntityDeletionOrUpdateAdapter<SearchItem> __deletionAdapterOfSearchItem;
    private final EntityInsertionAdapter<SearchItem> __insertionAdapterOfSearchItem;

    public DealResponsibleDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        // Built once in the constructor and reused by insert and insertAllGetIds, so both write
        // rows through the same statement.
        this.__insertionAdapterOfSearchItem = new EntityInsertionAdapter<SearchItem>(__db) {
            @Override
            public String createQuery() {
                // deal_id holds getDealId() and user_id holds getUserId(). Because of REPLACE,
                // inserting a pair that already exists replaces that row instead of failing.
                return "INSERT OR REPLACE INTO `deal_responsible` (`deal_id`,`user_id`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SearchItem searchItem) {
                // Binding follows the column list of the statement: position 1 is deal_id and
                // position 2 is user_id.
                statement.bindLong(1, searchItem.getDealId());
                statement.bindLong(2, searchItem.getUserId());
            }
        };
        // Matches a row on both columns, so a row is removed only when deal_id and user_id both
        // match.
        this.__deletionAdapterOfSearchItem = new EntityDeletionOrUpdateAdapter<SearchItem>(__db) {
            @Override
            public String createQuery() {
                // Deleting deal 7 with user 3 leaves a row for deal 7 with user 4 in place.
                return "DELETE FROM `deal_responsible` WHERE `deal_id` = ? AND `user_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SearchItem searchItem) {
                statement.bindLong(1, searchItem.getDealId());
                statement.bindLong(2, searchItem.getUserId());
            }
        };
    }

    // This DAO needs no type converters from the database.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Inserts one row through the same OR REPLACE statement as insertAllGetIds.
     */
    @Override
    public Object insert(final SearchItem searchItem, Continuation<? super Unit> continuation) {
        // The true flag runs the callable on Room's transaction executor, while the begin and end
        // calls below make the insert itself atomic.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                DealResponsibleDaoImpl.this.__db.beginTransaction();
                try {
                    DealResponsibleDaoImpl.this.__insertionAdapterOfSearchItem.insert(searchItem);
                    // setTransactionSuccessful comes only after the insert returns; if the insert
                    // throws, it is skipped and endTransaction in finally rolls the write back.
                    DealResponsibleDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    DealResponsibleDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Inserts all rows in one transaction: either every row is written or none is. The returned
     * rowids follow input order.
     */
    @Override
    public Object insertAllGetIds(final List<? extends SearchItem> list, Continuation<? super List<Long>> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                DealResponsibleDaoImpl.this.__db.beginTransaction();
                try {
                    // An empty list writes nothing and returns an empty id list.
                    final List<Long> ids = DealResponsibleDaoImpl.this.__insertionAdapterOfSearchItem.insertAndReturnIdsList(list);
                    DealResponsibleDaoImpl.this.__db.setTransactionSuccessful();
                    return ids;
                } finally {
                    DealResponsibleDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object replaceAll(final List<? extends SearchItem> list, final Function1<? super Continuation<? super Unit>, ?> update, Continuation<? super Unit> continuation) {
        // runs the inherited implementation inside a single transaction
        return RoomDatabaseKt.withTransaction(this.__db, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> transactionContinuation) {
                // super calls the SearchDao implementation, and it gets the transaction's
                // continuation so that its suspensions resume inside the same transaction.
                return DealResponsibleDaoImpl.super.replaceAll(list, update, transactionContinuation);
            }
        }, continuation);
    }
}
