/*
 * Maps Revision objects to rows of the `threads` table and back, using one shared Converters
 * instance to turn the DateTime in updated_at into a string and back. The constructor prepares
 * three statements: an OR IGNORE insert, a delete keyed by id, and an OR REPLACE update keyed by
 * id. Each protected write runs one adapter inside an explicit transaction on Room's write path.
 * insertIfAbsent and deleteMissing instead wrap the base class's logic in withTransaction, so its
 * steps commit or fail together. findHistory is the single read and looks a row up by id.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chats.converter.Converters;
import app.chats.entity.Revision;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.joda.time.DateTime;

public final class ThreadDaoImpl extends HistoryDao {
  /**
   * Shared by both binders and by findHistory, so writing and reading updated_at use the same
   * conversion.
   */
  private final Converters converter = new Converters();

  private final RoomDatabase database;

  /**
   * OR IGNORE: a row that would break a uniqueness constraint is skipped rather than raising an
   * error.
   */
  private final EntityInsertionAdapter<Revision> insertAdapter;

  private final EntityDeletionOrUpdateAdapter<Revision> deleteAdapter;

  /**
   * Writes all five columns of the row whose id matches. OR REPLACE lets the update remove another
   * row that would conflict with the new values instead of aborting.
   */
  private final EntityDeletionOrUpdateAdapter<Revision> updateAdapter;

  public ThreadDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<Revision>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `threads` (`id`,`chat_id`,`message_id`,`message_chat_id`,`updated_at`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Revision entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getChatId());
        statement.bindLong(3, entity.getMessageId());
        statement.bindLong(4, entity.getMessageChatId());
        // updated_at is stored as the converter's string form. A null result takes the bindNull
        // path, so bindString is never handed a null.
        final String _tmp = converter.formatDateTime(entity.getUpdatedAt());
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp);
        }
      }
    };
    // Only the entity's id takes part in the match.
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<Revision>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `threads` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Revision entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<Revision>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `threads` SET `id` = ?,`chat_id` = ?,`message_id` = ?,`message_chat_id` = ?,`updated_at` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Revision entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getChatId());
        statement.bindLong(3, entity.getMessageId());
        statement.bindLong(4, entity.getMessageChatId());
        final String _tmp = converter.formatDateTime(entity.getUpdatedAt());
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp);
        }
        // Slot 6 feeds the WHERE clause and equals slot 1, so the row keeps its id; a Revision
        // with id 42 rewrites row 42 in place.
        statement.bindLong(6, entity.getId());
      }
    };
  }

  /**
   * No converters need to be supplied from outside; Converters is created here as a field.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Runs the base implementation inside a database transaction.
  @Override
  public Object insertIfAbsent(final Revision revision,
      final Continuation<? super Unit> $completion) {
    // Calls that reach this DAO's execute-based methods from inside the block find the open
    // transaction and run directly in it. An exception rolls back everything written in the block.
    return RoomDatabaseKt.withTransaction(database, (__cont) -> ThreadDaoImpl.super.insertIfAbsent(revision, __cont), $completion);
  }

  // Deletes the given rows.
  @Override
  protected Object insertAllRaw(final List<? extends Revision> entities,
      final Continuation<? super Unit> $completion) {
    // Goes through deleteAdapter, so each entity is removed by its id. endTransaction() in the
    // finally block runs whether or not the delete throws.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          deleteAdapter.handleMultiple(entities);
          // Reached only if every delete succeeded; otherwise endTransaction discards the partial
          // work.
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Inserts under OR IGNORE, so existing rows are left untouched. The list returned is exactly
   * what insertAdapter.insertAndReturnIdsList gives back.
   */
  @Override
  protected Object insertAllGetIds(final List<? extends Revision> entities,
      final Continuation<? super List<Long>> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        database.beginTransaction();
        try {
          // One id per entity, in list order. A failure on any row skips the commit and rolls back
          // the whole batch.
          List<Long> _result = insertAdapter.insertAndReturnIdsList(entities);
          database.setTransactionSuccessful();
          return _result;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  // Updates the given rows.
  @Override
  protected Object deleteAllRaw(final List<? extends Revision> entities,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          // Each entity is matched by its id; one with no stored row changes nothing and raises no
          // error.
          updateAdapter.handleMultiple(entities);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs the base implementation inside a database transaction.
  @Override
  public Object deleteMissing(final List<? extends Revision> entities,
      final Continuation<? super Unit> $completion) {
    // As with insertIfAbsent, the base method's writes are kept only if it finishes without
    // throwing.
    return RoomDatabaseKt.withTransaction(database, (__cont) -> ThreadDaoImpl.super.deleteMissing(entities, __cont), $completion);
  }

  @Override
  public Object findHistory(final long id, final Continuation<? super Revision> $completion) {
    final String _sql = "SELECT * FROM threads WHERE id = ?";
    // Borrows a pooled query with room for one argument; the finally block below hands it back
    // with release().
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Passed to CoroutinesRoom.execute, which cancels it if the caller's coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag marks this as a read, so no transaction is opened for it.
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<Revision>() {
      @Override
      public Revision call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Column positions are looked up by name once, before any row is read. A missing column
          // throws IllegalArgumentException instead of reading the wrong index.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
          final int _cursorIndexOfMessageChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_chat_id");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final Revision _result;
          // Only the first row is read; if the query finds no row, the result is null.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpChatId;
            _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
            final long _tmpMessageId;
            _tmpMessageId = _cursor.getLong(_cursorIndexOfMessageId);
            final long _tmpMessageChatId;
            _tmpMessageChatId = _cursor.getLong(_cursorIndexOfMessageChatId);
            final String _tmp;
            // A NULL updated_at is checked with isNull first, so getString is never called on it
            // and null goes to parseDateTime.
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfUpdatedAt);
            }
            final DateTime _tmpUpdatedAt;
            _tmpUpdatedAt = converter.parseDateTime(_tmp);
            _result = new Revision(_tmpId,_tmpChatId,_tmpMessageId,_tmpMessageChatId,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the statement's release() call. Both run even when reading
          // a column throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Single-row insert under OR IGNORE. Returns the long from insertAdapter.insertAndReturnId.
   */
  @Override
  protected Object insertGetId(final Revision item, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        database.beginTransaction();
        try {
          // Same OR IGNORE statement as insertAllGetIds, applied to one entity; a failure skips
          // the commit and rolls it back.
          long _result = insertAdapter.insertAndReturnId(item);
          database.setTransactionSuccessful();
          return _result;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  protected Object delete(final Revision revision,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The adapter call and the commit sit inside a try, so endTransaction always runs and
        // rolls back if the adapter throws.
        database.beginTransaction();
        try {
          updateAdapter.handle(revision);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }
}
