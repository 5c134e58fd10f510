/*
 * Maps UserProfile objects to the 18 columns of the `users` table through three adapters built
 * once over one RoomDatabase: an OR IGNORE insert, an id-keyed delete and an OR REPLACE update
 * keyed by id. Text fields bind as strings or as SQL NULL, the two flags bind as 1 or 0, and
 * last_seen passes through a shared Converters instance before binding. Each protected write runs
 * one adapter in an explicit transaction on Room's write path. insertIfAbsent and deleteMissing
 * wrap the base class's logic in withTransaction so that logic commits or fails as a whole.
 */
package app.db.dao;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chats.converter.Converters;
import app.chats.entity.UserProfile;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class UserDaoImpl extends CoverDao {
  /**
   * Used by the two binders to turn getLastSeen() into the string stored in last_seen.
   */
  private final Converters converter = new Converters();

  private final RoomDatabase database;

  /**
   * OR IGNORE: a profile that would break a uniqueness constraint is skipped, and the stored row
   * stays unchanged.
   */
  private final EntityInsertionAdapter<UserProfile> insertAdapter;

  /**
   * Only the id is compared when choosing the row to remove.
   */
  private final EntityDeletionOrUpdateAdapter<UserProfile> deleteAdapter;

  /**
   * Rewrites every column of the row whose id matches. OR REPLACE lets the update remove another
   * row that would conflict with the new values instead of aborting.
   */
  private final EntityDeletionOrUpdateAdapter<UserProfile> updateAdapter;

  public UserDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<UserProfile>(database) {
      @Override
      public String createQuery() {
        // 18 columns and 18 placeholders. Adding a column means adding a placeholder here and a
        // bind at the matching position in both binders.
        return "INSERT OR IGNORE INTO `users` (`id`,`name`,`last_name`,`display_name`,`nickname`,`email`,`phone`,`sip`,`avatar_url`,`avatar_color`,`avatar_letters`,`suspended`,`confirmed`,`last_seen`,`company_role`,`company_id`,`company_name`,`department`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final UserProfile entity) {
        // Binding is by position: slot N fills the Nth column named in the SQL. For example, slot
        // 2 getName() fills `name`, slot 4 getDisplayName() fills `display_name`, and slot 6
        // getEmail() fills `email`.
        statement.bindLong(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getLastName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getLastName());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDisplayName());
        }
        // getNickName() fills `nickname` in slot 5.
        if (entity.getNickName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getNickName());
        }
        if (entity.getEmail() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getEmail());
        }
        // getPhoneNumber() fills the column named `phone`, in slot 7.
        if (entity.getPhoneNumber() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPhoneNumber());
        }
        if (entity.getSip() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getSip());
        }
        if (entity.getAvatarUrl() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getAvatarUrl());
        }
        if (entity.getAvatarColor() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getAvatarColor());
        }
        if (entity.getAvatarLetters() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getAvatarLetters());
        }
        // Booleans are stored as integers, 1 for true and 0 for false. isSuspended() fills
        // `suspended` (slot 12) and isConfirmed() fills `confirmed` (slot 13).
        final int _tmp = entity.isSuspended() ? 1 : 0;
        // Example: a suspended, unconfirmed user writes 1 to slot 12 and 0 to slot 13.
        statement.bindLong(12, _tmp);
        final int _tmp_1 = entity.isConfirmed() ? 1 : 0;
        statement.bindLong(13, _tmp_1);
        // getLastSeen() goes into `last_seen` as the converter's string. A null result takes the
        // bindNull path.
        final String _tmp_2 = converter.formatDateTime(entity.getLastSeen());
        if (_tmp_2 == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _tmp_2);
        }
        if (entity.getCompanyRole() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getCompanyRole());
        }
        // getCompanyId() is bound with bindLong, the call used for ids, not with bindString as
        // the other text slots are. It fills `company_id`.
        if (entity.getCompanyId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getCompanyId());
        }
        if (entity.getCompanyName() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getCompanyName());
        }
        if (entity.getDepartment() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getDepartment());
        }
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<UserProfile>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `users` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final UserProfile entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<UserProfile>(database) {
      @Override
      public String createQuery() {
        // 19 placeholders: the 18 SET columns in the same order as the insert, then the id in the
        // WHERE clause.
        return "UPDATE OR REPLACE `users` SET `id` = ?,`name` = ?,`last_name` = ?,`display_name` = ?,`nickname` = ?,`email` = ?,`phone` = ?,`sip` = ?,`avatar_url` = ?,`avatar_color` = ?,`avatar_letters` = ?,`suspended` = ?,`confirmed` = ?,`last_seen` = ?,`company_role` = ?,`company_id` = ?,`company_name` = ?,`department` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final UserProfile entity) {
        // Slots 1 to 18 bind exactly as in the insert adapter, so both binders must change
        // together when a column changes.
        statement.bindLong(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getLastName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getLastName());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDisplayName());
        }
        if (entity.getNickName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getNickName());
        }
        if (entity.getEmail() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getEmail());
        }
        if (entity.getPhoneNumber() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPhoneNumber());
        }
        if (entity.getSip() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getSip());
        }
        if (entity.getAvatarUrl() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getAvatarUrl());
        }
        if (entity.getAvatarColor() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getAvatarColor());
        }
        if (entity.getAvatarLetters() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getAvatarLetters());
        }
        final int _tmp = entity.isSuspended() ? 1 : 0;
        statement.bindLong(12, _tmp);
        final int _tmp_1 = entity.isConfirmed() ? 1 : 0;
        statement.bindLong(13, _tmp_1);
        final String _tmp_2 = converter.formatDateTime(entity.getLastSeen());
        if (_tmp_2 == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _tmp_2);
        }
        if (entity.getCompanyRole() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getCompanyRole());
        }
        if (entity.getCompanyId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getCompanyId());
        }
        if (entity.getCompanyName() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getCompanyName());
        }
        if (entity.getDepartment() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getDepartment());
        }
        // Slot 19 repeats getId() for the WHERE clause, so a profile with id 42 rewrites row 42
        // and keeps that id.
        statement.bindLong(19, entity.getId());
      }
    };
  }

  /**
   * No converters need to be supplied from outside; Converters is created here as a field.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Deletes the given rows.
  @Override
  protected Object insertAllRaw(final List<? extends UserProfile> entities,
      final Continuation<? super Unit> $completion) {
    // Goes through deleteAdapter, so each entity is removed by its id. endTransaction() in the
    // finally block runs even if a delete throws.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          deleteAdapter.handleMultiple(entities);
          // Reached only if every delete succeeded; otherwise endTransaction rolls back the ones
          // already done.
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  protected Object insertAllGetIds(final List<? extends UserProfile> entities,
      final Continuation<? super List<Long>> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        database.beginTransaction();
        try {
          // Inserts under OR IGNORE and returns the list from insertAdapter.insertAndReturnIdsList
          // unchanged.
          List<Long> _result = insertAdapter.insertAndReturnIdsList(entities);
          // Skipped if any insert threw; endTransaction then rolls back the whole batch.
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
  protected Object deleteAllRaw(final List<? extends UserProfile> entities,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          // A profile whose id has no stored row changes nothing and raises no error.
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
  public Object deleteMissing(final List<? extends UserProfile> entities,
      final Continuation<? super Unit> $completion) {
    // One transaction stays open across the suspending base call. If it throws, its writes are
    // rolled back and the exception reaches the caller.
    return RoomDatabaseKt.withTransaction(database, (__cont) -> UserDaoImpl.super.deleteMissing(entities, __cont), $completion);
  }

  /**
   * Single insert under OR IGNORE. The returned long is whatever insertAdapter.insertAndReturnId
   * reports.
   */
  @Override
  protected Object insertGetId(final UserProfile item, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        database.beginTransaction();
        try {
          // One row through the same statement as insertAllGetIds; an exception skips the commit.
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
  protected Object delete(final UserProfile user, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The commit sits inside a try with endTransaction in the finally block, so a failure in
        // the adapter rolls the change back.
        database.beginTransaction();
        try {
          updateAdapter.handle(user);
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
  public Object insertIfAbsent(final UserProfile user,
      final Continuation<? super Unit> $completion) {
    // Calls that reach this DAO's execute-based methods from inside the block find the open
    // transaction and run directly in it, so the whole block commits or rolls back together.
    return RoomDatabaseKt.withTransaction(database, (__cont) -> UserDaoImpl.super.insertIfAbsent(user, __cont), $completion);
  }
}
