package app.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.t0_2;
import androidx.room.u0_2;
import androidx.room.x0_2;

import app.chats.converter.Converters;
import app.chats.entity.Revision;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.joda.time.DateTime;

/**
 * DAO for the `threads` table. Each adapter pairs one SQL string with a binder that fills its ?
 * slots by position.
 */
public final class ThreadDaoImpl extends HistoryDao {
  private final Converters converter = new Converters();

  private final t0_2 database;

  private final androidx.room.s_2<Revision> insertAdapter;

  private final androidx.room.r_2<Revision> deleteAdapter;

  private final androidx.room.r_2<Revision> updateAdapter;

  public ThreadDaoImpl(final t0_2 database) {
    this.database = database;
    this.insertAdapter = new androidx.room.s_2<Revision>(database) {
      @Override
      public String d() {
        // OR IGNORE means a row that would collide on a uniqueness constraint is skipped. The
        // stored row stays as it was, updated_at included.
        return "INSERT OR IGNORE INTO `threads` (`id`,`chat_id`,`message_id`,`message_chat_id`,`updated_at`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void g(final x0.k_2 statement, final Revision entity) {
        // Slot numbers follow the column list in the SQL: 1 id, 2 chat_id, 3 message_id, 4
        // message_chat_id, 5 updated_at. Reordering either side shifts values into the wrong
        // columns.
        statement.c0(1, entity.getId());
        statement.c0(2, entity.getChatId());
        statement.c0(3, entity.getMessageId());
        statement.c0(4, entity.getMessageChatId());
        // updated_at is stored as the converter's string form. A null result takes the F0 path, so
        // x is never handed a null.
        final String _tmp = converter.formatDateTime(entity.getUpdatedAt());
        if (_tmp == null) {
          statement.F0(5);
        } else {
          statement.x(5, _tmp);
        }
      }
    };
    this.deleteAdapter = new androidx.room.r_2<Revision>(database) {
      @Override
      public String d() {
        // Matches on id alone. The entity's other fields play no part.
        return "DELETE FROM `threads` WHERE `id` = ?";
      }

      @Override
      public void g(final x0.k_2 statement, final Revision entity) {
        statement.c0(1, entity.getId());
      }
    };
    this.updateAdapter = new androidx.room.r_2<Revision>(database) {
      @Override
      public String d() {
        // id is bound twice from the same getter: as the new value (slot 1) and as the WHERE key
        // (slot 6). So this statement never moves a row to another id. OR REPLACE drops any other
        // row that the new values collide with on a uniqueness constraint.
        return "UPDATE OR REPLACE `threads` SET `id` = ?,`chat_id` = ?,`message_id` = ?,`message_chat_id` = ?,`updated_at` = ? WHERE `id` = ?";
      }

      @Override
      public void g(final x0.k_2 statement, final Revision entity) {
        statement.c0(1, entity.getId());
        statement.c0(2, entity.getChatId());
        statement.c0(3, entity.getMessageId());
        statement.c0(4, entity.getMessageChatId());
        final String _tmp = converter.formatDateTime(entity.getUpdatedAt());
        if (_tmp == null) {
          statement.F0(5);
        } else {
          statement.x(5, _tmp);
        }
        statement.c0(6, entity.getId());
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Runs the base implementation inside a database transaction.
  @Override
  public Object insertInTransaction(final Revision revision,
      final Continuation<? super Unit> $completion) {
    return u0_2.d(database, (__cont) -> ThreadDaoImpl.super.insertInTransaction(revision, __cont), $completion);
  }

  // Deletes the given rows.
  @Override
  protected Object insertAllRaw(final List<? extends Revision> entities,
      final Continuation<? super Unit> $completion) {
    // Goes through deleteAdapter, so each entity is removed by its id. j() in the finally block
    // runs whether or not the delete throws.
    return androidx.room.n_2.c(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.e();
        try {
          deleteAdapter.i(entities);
          database.F();
          return Unit.INSTANCE;
        } finally {
          database.j();
        }
      }
    }, $completion);
  }

  /**
   * Inserts under OR IGNORE, so existing rows are left untouched. The list returned is exactly
   * what insertAdapter.j gives back.
   */
  @Override
  protected Object insertAllGetIds(final List<? extends Revision> entities,
      final Continuation<? super List<Long>> $completion) {
    return androidx.room.n_2.c(database, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        database.e();
        try {
          List<Long> _result = insertAdapter.j(entities);
          database.F();
          return _result;
        } finally {
          database.j();
        }
      }
    }, $completion);
  }

  // Updates the given rows.
  @Override
  protected Object deleteAllRaw(final List<? extends Revision> entities,
      final Continuation<? super Unit> $completion) {
    return androidx.room.n_2.c(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.e();
        try {
          // Each entity rewrites the row that has its own id, through the UPDATE OR REPLACE
          // statement.
          updateAdapter.i(entities);
          database.F();
          return Unit.INSTANCE;
        } finally {
          database.j();
        }
      }
    }, $completion);
  }

  // Runs the base implementation inside a database transaction.
  @Override
  public Object deleteMissing(final List<? extends Revision> entities,
      final Continuation<? super Unit> $completion) {
    return u0_2.d(database, (__cont) -> ThreadDaoImpl.super.deleteMissing(entities, __cont), $completion);
  }

  /**
   * Reads at most one row: the first match for id, or null when nothing matches.
   */
  @Override
  public Object findHistory(final long id, final Continuation<? super Revision> $completion) {
    final String _sql = "SELECT * FROM threads WHERE id = ?";
    final x0_2 _statement = x0_2.f(_sql, 1);
    int _argIndex = 1;
    _statement.c0(_argIndex, id);
    final CancellationSignal _cancellationSignal = v0.c_2.a();
    return androidx.room.n_2.b(database, false, _cancellationSignal, new Callable<Revision>() {
      @Override
      public Revision call() throws Exception {
        final Cursor _cursor = v0.c_2.c(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = v0.b_2.e(_cursor, "id");
          final int _cursorIndexOfChatId = v0.b_2.e(_cursor, "chat_id");
          final int _cursorIndexOfMessageId = v0.b_2.e(_cursor, "message_id");
          final int _cursorIndexOfMessageChatId = v0.b_2.e(_cursor, "message_chat_id");
          final int _cursorIndexOfUpdatedAt = v0.b_2.e(_cursor, "updated_at");
          final Revision _result;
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
            // A NULL updated_at reaches parseDateTime as null. What comes back then is up to the
            // converter.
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
          // The cursor is closed before the statement's n() call. Both run even when reading a
          // column throws.
          _cursor.close();
          _statement.n();
        }
      }
    }, $completion);
  }

  /**
   * Single-row insert under OR IGNORE. Returns the long from insertAdapter.i.
   */
  @Override
  protected Object insertThread(final Revision item, final Continuation<? super Long> $completion) {
    return androidx.room.n_2.c(database, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        database.e();
        try {
          long _result = insertAdapter.i(item);
          database.F();
          return _result;
        } finally {
          database.j();
        }
      }
    }, $completion);
  }

  /**
   * Rewrites every column of the row whose id equals revision's id.
   */
  @Override
  protected Object updateThread(final Revision revision,
      final Continuation<? super Unit> $completion) {
    return androidx.room.n_2.c(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.e();
        try {
          updateAdapter.h(revision);
          database.F();
          return Unit.INSTANCE;
        } finally {
          database.j();
        }
      }
    }, $completion);
  }
}
