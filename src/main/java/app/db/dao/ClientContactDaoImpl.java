package app.db.dao;

import androidx.room.t0_2;
import androidx.room.u0_2;

import app.chats.entity.Link;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * DAO for `client_contacts`. A Link's source id fills `id` and its target id fills `client_id`.
 */
public final class ClientContactDaoImpl extends AuthorDao {
  private final t0_2 database;

  private final androidx.room.s_2<Link> insertAdapter;

  private final androidx.room.r_2<Link> deleteAdapter;

  public ClientContactDaoImpl(final t0_2 database) {
    this.database = database;
    this.insertAdapter = new androidx.room.s_2<Link>(database) {
      @Override
      public String d() {
        // OR REPLACE means an insert that collides on a uniqueness constraint replaces the stored
        // row rather than failing.
        return "INSERT OR REPLACE INTO `client_contacts` (`id`,`client_id`,`type`,`value`) VALUES (?,?,?,?)";
      }

      @Override
      public void g(final x0.k_2 statement, final Link entity) {
        statement.c0(1, entity.getSourceId());
        statement.c0(2, entity.getTargetId());
        if (entity.getType() == null) {
          statement.F0(3);
        } else {
          statement.x(3, entity.getType());
        }
        if (entity.getValue() == null) {
          statement.F0(4);
        } else {
          statement.x(4, entity.getValue());
        }
      }
    };
    this.deleteAdapter = new androidx.room.r_2<Link>(database) {
      @Override
      public String d() {
        // All four columns must match. `=` is never true against NULL, so a Link with a null type
        // or value matches no row through this statement.
        return "DELETE FROM `client_contacts` WHERE `id` = ? AND `client_id` = ? AND `type` = ? AND `value` = ?";
      }

      @Override
      public void g(final x0.k_2 statement, final Link entity) {
        statement.c0(1, entity.getSourceId());
        statement.c0(2, entity.getTargetId());
        if (entity.getType() == null) {
          statement.F0(3);
        } else {
          statement.x(3, entity.getType());
        }
        if (entity.getValue() == null) {
          statement.F0(4);
        } else {
          statement.x(4, entity.getValue());
        }
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Inserts every link in one adapter call and returns the list produced by insertAdapter.j.
   */
  @Override
  public Object insertAllGetIds(final List<? extends Link> links,
      final Continuation<? super List<Long>> $completion) {
    return androidx.room.n_2.c(database, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        database.e();
        try {
          List<Long> _result = insertAdapter.j(links);
          database.F();
          return _result;
        } finally {
          database.j();
        }
      }
    }, $completion);
  }

  // Runs the base implementation inside a database transaction.
  @Override
  public Object replaceAll(final List<? extends Link> entities, final Function1<? super Continuation<? super Unit>, ?> block,
      final Continuation<? super Unit> $completion) {
    return u0_2.d(database, (__cont) -> ClientContactDaoImpl.super.replaceAll(entities, block, __cont), $completion);
  }

  /**
   * Deletes every contact whose client_id is in ids. Example: [3, 8] builds an IN list with two
   * placeholders, with 3 bound at slot 1 and 8 at slot 2.
   */
  @Override
  public Object deleteAuthors(final List<Long> ids, final Continuation<? super Unit> $completion) {
    return androidx.room.n_2.c(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // One placeholder per id in the IN list.
        final StringBuilder _stringBuilder = v0.f_2.b();
        _stringBuilder.append("DELETE FROM client_contacts WHERE client_id IN (");
        final int _inputSize = ids.size();
        v0.f_2.a(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final x0.k_2 _stmt = database.g(_sql);
        // Slots start at 1 and advance once per element, null ones included, so each id keeps its
        // own placeholder. A NULL inside IN never matches a row.
        int _argIndex = 1;
        for (Long _item : ids) {
          if (_item == null) {
            _stmt.F0(_argIndex);
          } else {
            _stmt.c0(_argIndex, _item);
          }
          _argIndex++;
        }
        // The SQL is built and bound before e(). Only execution and F() sit inside the try whose
        // finally calls j().
        database.e();
        try {
          _stmt.B();
          database.F();
          return Unit.INSTANCE;
        } finally {
          database.j();
        }
      }
    }, $completion);
  }
}
