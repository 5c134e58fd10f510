/*
 * Writes chat membership pairs, each made of a chat id and a user id, into the `chat_members`
 * table through Room. The constructor builds two adapters over the same database. Both public
 * writes wrap one INSERT OR REPLACE statement in an explicit transaction and run through
 * CoroutinesRoom.execute. The caller suspends while the write runs on Room's transaction
 * dispatcher, or runs directly if a transaction is already open on this database.
 */
package app.db.dao;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chats.entity.MutableIdPair;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class ChatMemberDaoImpl extends LabelDao {
  /**
   * Shared by both adapters and every write; it supplies the compiled statements and the begin,
   * commit and end transaction calls.
   */
  private final RoomDatabase database;

  /**
   * Slot 1 takes the chat id and slot 2 the user id. Under OR REPLACE, a pair that collides with a
   * stored row under a uniqueness constraint deletes that row and writes the new one instead of
   * failing.
   */
  private final EntityInsertionAdapter<MutableIdPair> insertAdapter;

  /**
   * Matches only when both chat_id and user_id equal the entity's values, so a single membership
   * pair is targeted.
   */
  private final EntityDeletionOrUpdateAdapter<MutableIdPair> deleteAdapter;

  /**
   * Each adapter compiles its SQL once and reuses that statement on later calls.
   */
  public ChatMemberDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<MutableIdPair>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `chat_members` (`chat_id`,`user_id`) VALUES (?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final MutableIdPair entity) {
        statement.bindLong(1, entity.getChatId());
        statement.bindLong(2, entity.getUserId());
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<MutableIdPair>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `chat_members` WHERE `chat_id` = ? AND `user_id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final MutableIdPair entity) {
        statement.bindLong(1, entity.getChatId());
        statement.bindLong(2, entity.getUserId());
      }
    };
  }

  /**
   * Room asks each DAO for converters that must be supplied from outside; none are needed, since
   * both bound values are plain longs.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Inserts one member pair through the same OR REPLACE statement as insertAllGetIds.
   */
  @Override
  public Object insert(final MutableIdPair entity, final Continuation<? super Unit> $completion) {
    // The true flag marks this as a write, so Room runs the callable on its transaction
    // dispatcher; the callable then opens its own transaction.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          insertAdapter.insert(entity);
          // If insert throws, this line is skipped and endTransaction rolls the write back instead
          // of committing it.
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * All pairs go in under one beginTransaction()/endTransaction() bracket. The result is the list
   * from insertAdapter.insertAndReturnIdsList.
   */
  @Override
  public Object insertAllGetIds(final List<? extends MutableIdPair> entities,
      final Continuation<? super List<Long>> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        database.beginTransaction();
        try {
          // The result holds one id per entity, in list order; an empty list writes nothing and
          // yields an empty list. An exception part-way through skips the commit, so none of the
          // pairs are kept.
          List<Long> _result = insertAdapter.insertAndReturnIdsList(entities);
          database.setTransactionSuccessful();
          return _result;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }
}
