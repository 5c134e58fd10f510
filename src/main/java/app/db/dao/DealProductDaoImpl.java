/*
 * Keeps the deal_products table in Room. The constructor builds two adapters on one database
 * handle: one that inserts or replaces rows, and one that deletes a row by its deal and product
 * pair. Each suspend method hands a Callable to CoroutinesRoom.execute, which runs it away from
 * the caller and resumes the continuation with its result. The three explicit writes each run
 * begin, setTransactionSuccessful and end, so a throw before the success mark leaves the table as
 * it was. Bulk removal builds its SQL at call time, sized to the list, and replaceAll runs the
 * inherited logic under Room's withTransaction.
 */
package app.db.dao;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chats.entity.DealProduct2;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * Room-backed implementation of QuoteDao over deal_products, whose rows are a product on a deal
 * with its amount.
 */
public final class DealProductDaoImpl extends QuoteDao {
    /**
     * Both adapters compile their statements against this handle, and every method opens its
     * transactions on it.
     */
    private final RoomDatabase __db;
    /**
     * Matches on deal_id and product_id only, so amount plays no part in which row it deletes.
     */
    private final EntityDeletionOrUpdateAdapter<DealProduct2> __deletionAdapterOfDealProduct2;
    /**
     * Used by both insert and insertAllGetIds, so single and bulk inserts follow the same
     * replace-on-conflict rule.
     */
    private final EntityInsertionAdapter<DealProduct2> __insertionAdapterOfDealProduct2;

    public DealProductDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDealProduct2 = new EntityInsertionAdapter<DealProduct2>(__db) {
            @Override
            public String createQuery() {
                // deal_id holds getDealId() and product_id holds getProductId(). Because of
                // REPLACE, inserting an existing pair replaces its amount instead of failing.
                return "INSERT OR REPLACE INTO `deal_products` (`deal_id`,`product_id`,`amount`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, DealProduct2 dealProduct) {
                // Bind indexes start at 1 and follow the INSERT's column list: 1 is deal_id, 2 is
                // product_id and 3 is amount.
                statement.bindLong(1, dealProduct.getDealId());
                statement.bindLong(2, dealProduct.getProductId());
                // Bound as a double, so a fractional amount such as 2.5 is stored as it is.
                statement.bindDouble(3, dealProduct.getAmount());
            }
        };
        this.__deletionAdapterOfDealProduct2 = new EntityDeletionOrUpdateAdapter<DealProduct2>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `deal_products` WHERE `deal_id` = ? AND `product_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, DealProduct2 dealProduct) {
                // The two ids bind in the order of the WHERE clause, deal first and product
                // second.
                statement.bindLong(1, dealProduct.getDealId());
                statement.bindLong(2, dealProduct.getProductId());
            }
        };
    }

    // This DAO needs no type converters from the database.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Removes the deal rows of every product whose id is in the list, with one statement inside
     * one transaction; an empty list removes none.
     */
    @Override
    public Object deleteQuotes(final List<Long> id, Continuation<? super Unit> continuation) {
        // The true flag marks this as a write transaction, so Room runs it on its transaction
        // executor while the calling coroutine suspends.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // one placeholder per id: two ids give "IN (?,?)"
                StringBuilder builder = StringUtil.newStringBuilder();
                builder.append("DELETE FROM deal_products WHERE product_id IN (");
                StringUtil.appendPlaceholders(builder, id.size());
                builder.append(")");
                SupportSQLiteStatement statement = DealProductDaoImpl.this.__db.compileStatement(builder.toString());
                // Placeholders are numbered from 1: ids [7, null, 9] bind 7 to the first ?, NULL
                // to the second and 9 to the third.
                int i = 1;
                for (Long l : id) {
                    // A null id binds as NULL, and product_id IN (NULL) never matches, so that
                    // entry removes nothing.
                    if (l == null) {
                        statement.bindNull(i);
                    } else {
                        statement.bindLong(i, l.longValue());
                    }
                    i++;
                }
                // If executeUpdateDelete throws, the success mark is skipped and the
                // endTransaction in finally rolls the delete back.
                DealProductDaoImpl.this.__db.beginTransaction();
                try {
                    // The number of removed rows is discarded, so a caller learns of a failure
                    // only from the thrown exception.
                    statement.executeUpdateDelete();
                    DealProductDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    DealProductDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Inserts one row through the same OR REPLACE statement as insertAllGetIds.
     */
    @Override
    public Object insert(final DealProduct2 dealProduct, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                DealProductDaoImpl.this.__db.beginTransaction();
                try {
                    DealProductDaoImpl.this.__insertionAdapterOfDealProduct2.insert(dealProduct);
                    DealProductDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    DealProductDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Inserts all rows in one transaction: either every row is written or none is. The returned
     * rowids follow input order.
     */
    @Override
    public Object insertAllGetIds(final List<? extends DealProduct2> list, Continuation<? super List<Long>> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                DealProductDaoImpl.this.__db.beginTransaction();
                try {
                    // Gives one id per element; an empty input writes nothing and returns an empty
                    // list.
                    final List<Long> ids = DealProductDaoImpl.this.__insertionAdapterOfDealProduct2.insertAndReturnIdsList(list);
                    DealProductDaoImpl.this.__db.setTransactionSuccessful();
                    return ids;
                } finally {
                    DealProductDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Room's withTransaction keeps one transaction open across every suspension of the inherited
     * body, and if that body throws, everything it wrote is rolled back.
     */
    @Override
    public Object replaceAll(final List<? extends DealProduct2> list, final Function1<? super Continuation<? super Unit>, ?> update, Continuation<? super Unit> continuation) {
        // runs the inherited implementation inside a single transaction
        return RoomDatabaseKt.withTransaction(this.__db, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> transactionContinuation) {
                // Calling replaceAll on this instead of super would run this override again and
                // recurse without end.
                return DealProductDaoImpl.super.replaceAll(list, update, transactionContinuation);
            }
        }, continuation);
    }
}
