package app.db.dao;

import androidx.room.t0_2;

import app.chats.entity.MutableIdPair;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

/**
 * DAO for `chat_members`. Both statements identify a row by the (chat_id, user_id) pair.
 */
public final class ChatMemberDaoImpl extends LabelDao {
  private final t0_2 database;

  private final androidx.room.s_2<MutableIdPair> insertAdapter;

  private final androidx.room.r_2<MutableIdPair> deleteAdapter;

  public ChatMemberDaoImpl(final t0_2 database) {
    this.database = database;
    this.insertAdapter = new androidx.room.s_2<MutableIdPair>(database) {
      @Override
      public String d() {
        // OR REPLACE means a pair that collides on a uniqueness constraint replaces the stored row
        // instead of failing. So adding the same member twice does not raise an error.
        return "INSERT OR REPLACE INTO `chat_members` (`chat_id`,`user_id`) VALUES (?,?)";
      }

      @Override
      public void g(final x0.k_2 statement, final MutableIdPair entity) {
        statement.c0(1, entity.getChatId());
        statement.c0(2, entity.getUserId());
      }
    };
    this.deleteAdapter = new androidx.room.r_2<MutableIdPair>(database) {
      @Override
      public String d() {
        return "DELETE FROM `chat_members` WHERE `chat_id` = ? AND `user_id` = ?";
      }

      @Override
      public void g(final x0.k_2 statement, final MutableIdPair entity) {
        statement.c0(1, entity.getChatId());
        statement.c0(2, entity.getUserId());
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * All pairs go in under one e()/j() bracket. The result is the list from insertAdapter.j.
   */
  @Override
  public Object insertAllGetIds(final List<? extends MutableIdPair> entities,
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
}
