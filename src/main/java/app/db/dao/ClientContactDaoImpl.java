/*
 * Stores contact entries (id, parent client id, type, value) in `client_contacts` and removes them
 * by client id. Inserts use a single INSERT OR REPLACE adapter, and each write opens, commits and
 * ends its own transaction inside CoroutinesRoom.execute. replaceAll hands the base class's logic
 * to withTransaction, so that logic's database work commits or rolls back as one unit.
 * deleteAuthors builds its SQL at call time because the number of placeholders depends on how many
 * ids it receives.
 */
package app.db.dao;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chats.entity.Link;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * DAO for `client_contacts`. A Link's id fills `id` and its parent id fills `client_id`.
 */
public final class ClientContactDaoImpl extends AuthorDao {
  /**
   * Shared by the adapters, by the transaction calls, and by deleteAuthors for compiling its
   * statement.
   */
  private final RoomDatabase database;

  /**
   * OR REPLACE: a contact that collides with a stored row under a uniqueness constraint replaces
   * that row instead of raising a conflict.
   */
  private final EntityInsertionAdapter<Link> insertAdapter;

  /**
   * Every one of the four columns must equal the entity's value for a row to be removed.
   */
  private final EntityDeletionOrUpdateAdapter<Link> deleteAdapter;

  public ClientContactDaoImpl(final RoomDatabase database) {
    this.database = database;
    // Slots 3 and 4 store SQL NULL when type or value is null, and a string otherwise.
    this.insertAdapter = new EntityInsertionAdapter<Link>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `client_contacts` (`id`,`client_id`,`type`,`value`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Link entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getParentId());
        if (entity.getType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getType());
        }
        if (entity.getValue() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getValue());
        }
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<Link>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `client_contacts` WHERE `id` = ? AND `client_id` = ? AND `type` = ? AND `value` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Link entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getParentId());
        if (entity.getType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getType());
        }
        if (entity.getValue() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getValue());
        }
      }
    };
  }

  /**
   * No converters have to be supplied from outside; every bound value is a long or a string.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Inserts one contact through the same OR REPLACE statement as insertAllGetIds.
   */
  @Override
  public Object insert(final Link entity, final Continuation<? super Unit> $completion) {
    // The true flag routes this write through Room's transaction dispatcher before the callable
    // opens its transaction.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          insertAdapter.insert(entity);
          // Skipped if the insert throws, in which case endTransaction rolls the row back.
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Inserts every link in one adapter call and returns the list produced by
   * insertAdapter.insertAndReturnIdsList.
   */
  @Override
  public Object insertAllGetIds(final List<? extends Link> links,
      final Continuation<? super List<Long>> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        database.beginTransaction();
        try {
          // Each returned id lines up with the link at the same index. If any insert throws, the
          // commit is skipped and the whole batch is rolled back.
          List<Long> _result = insertAdapter.insertAndReturnIdsList(links);
          database.setTransactionSuccessful();
          return _result;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs the base implementation inside a database transaction.
  @Override
  public Object replaceAll(final List<? extends Link> entities, final Function1<? super Continuation<? super Unit>, ?> block,
      final Continuation<? super Unit> $completion) {
    // withTransaction keeps one transaction open across the suspending base call, including any
    // suspension points inside it. If the call throws, its writes are rolled back and the
    // exception reaches the caller.
    return RoomDatabaseKt.withTransaction(database, (__cont) -> ClientContactDaoImpl.super.replaceAll(entities, block, __cont), $completion);
  }

  @Override
  public Object deleteAuthors(final List<Long> ids, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // One placeholder per id in the IN list.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Example: ids [7, 9, 12] build DELETE FROM client_contacts WHERE client_id IN (?,?,?),
        // and the loop then binds 7, 9 and 12 to slots 1 to 3.
        _stringBuilder.append("DELETE FROM client_contacts WHERE client_id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // A fresh statement is compiled on every call, since the SQL text changes with the list
        // length.
        final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
        int _argIndex = 1;
        for (Long _item : ids) {
          // A null element binds SQL NULL, which an IN test never matches. The index still
          // advances, so later ids keep their own slots.
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        // The SQL is built and bound before beginTransaction(). Only execution and
        // setTransactionSuccessful() sit inside the try whose finally calls endTransaction().
        database.beginTransaction();
        try {
          // The count of removed rows is dropped; matching no rows is not an error.
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }
}
