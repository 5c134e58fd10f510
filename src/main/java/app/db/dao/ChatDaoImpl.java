/*
 * Reads and writes chat rows of the `chats` table through Room, and supplies the hooks that the
 * ReadingDao base class calls. Three statement adapters are built once in the constructor. They
 * bind every ChatGroup field to an insert, to an update keyed by id, or to a delete keyed by id,
 * and all of them share one Converters instance for date and id-list columns. Each suspend write
 * runs on Room's transaction executor inside its own explicit transaction, while insert, insertAll
 * and deleteMissing wrap the base-class logic in withTransaction. findReadingStat loads one chat,
 * then fills its related objects through private batch fetchers that nest further fetchers.
 * observeReadingStat re-queries three reading counters whenever `chats` changes.
 */
package app.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chat.model.ChatContext;
import app.chat.model.MessageContext;
import app.chat.model.PageRange;
import app.chat.model.UserContext;
import app.chats.converter.Converters;
import app.chats.converter.IdList;
import app.chats.entity.ChatGroup;
import app.chats.entity.Deal2;
import app.chats.entity.FieldDefinition;
import app.chats.entity.FileAttachment;
import app.chats.entity.IdRange;
import app.chats.entity.Invitation;
import app.chats.entity.Message2;
import app.chats.entity.TypedId;
import app.chats.entity.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

import org.joda.time.DateTime;

/**
 * The public insert, insertAll and deleteMissing entry points live partly in ReadingDao and partly
 * here, and the protected hooks overridden below are what those base-class flows end up calling.
 * Changing what a hook does therefore changes every base-class flow that uses it, even though none
 * of those callers appear in this class.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatDaoImpl extends ReadingDao {
  // Every statement, cursor and transaction in this class runs against this one database. It is
  // also handed to each adapter, so their compiled statements belong to the same connection pool
  // as the queries.
  private final RoomDatabase __db;

  // Insert adapter whose SQL is INSERT OR IGNORE. When a chat with the same id is already stored,
  // the new row is not written and the call does not fail. The write path then reports -1 instead
  // of a row id.
  private final EntityInsertionAdapter<ChatGroup> __insertionAdapterOfChatGroup;

  // Adapter whose statement removes one `chats` row, matched by the id alone; no other field of
  // the entity is read when binding.
  private final EntityDeletionOrUpdateAdapter<ChatGroup> __deletionAdapterOfChatGroup;

  // Adapter for UPDATE OR REPLACE keyed by id. All 41 columns are rewritten from the entity, and
  // the id is bound a second time to pick the row.
  private final EntityDeletionOrUpdateAdapter<ChatGroup> __updateAdapterOfChatGroup;

  // One converter instance is shared by the three adapters and by every read path below. It turns
  // DateTime values and id lists into column text and back, so the write side and the read side
  // always use the same format.
  private final Converters __converters = new Converters();

  // Builds all three adapters eagerly, and nothing else is initialised later. Each anonymous
  // adapter supplies only its SQL text and its binding code. The Room adapter base classes compile
  // and execute the statement on __db when a write method asks them to.
  public ChatDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Insert adapter: its SQL and its binder below must agree column by column, index 1 through
    // 41.
    this.__insertionAdapterOfChatGroup = new EntityInsertionAdapter<ChatGroup>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column list and the 41 placeholders must stay in the same order as the bind indices
        // used in bind below. Adding a column means adding a name here, another placeholder, and a
        // bind call with the next index. Otherwise values land in the wrong columns.
        return "INSERT OR IGNORE INTO `chats` (`id`,`name`,`token`,`archived`,`discussion_center`,`notification_channel`,`channel`,`subtype`,`personal`,`support`,`owner_id`,`members_count`,`favorite`,`muted`,`hidden`,`mentioned`,`is_member`,`messages_count`,`unread_messages_count`,`last_read_message_id`,`last_message_id`,`parent_entity_id`,`parent_entity_type`,`last_message_at`,`avatar_url`,`avatar_color`,`avatar_letters`,`interlocutor_id`,`workspace_id`,`permission_write`,`permission_invite`,`permission_kick`,`permission_transfer`,`permission_edit`,`permission_archive`,`permission_leave`,`permission_hide`,`permission_delete`,`manager_ids`,`member_ids`,`without_tag_member_ids`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds the entity field by field in column order, from index 1 to 41. Nullable references
      // become SQL NULL and booleans become 1 or 0. Dates and id lists are first turned into text
      // by the shared converters, and a null result from them also becomes NULL.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ChatGroup entity) {
        // id is a primitive long, so it is bound unconditionally. It is the key the delete and
        // update adapters match on, which is why it can never be left unbound.
        statement.bindLong(1, entity.getId());
        // bindString does not accept null on Android's SQLite statements, so every nullable text
        // field goes through this kind of test and binds NULL instead. The same pattern repeats
        // for token, subtype, parent_entity_type, the avatar fields and workspace_id.
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getToken() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getToken());
        }
        // Each non-null boolean is stored as an integer: true gives 1 and false gives 0. For
        // example, a chat that is archived but not a channel stores 1 in archived and 0 in
        // channel. The read path treats any non-zero value as true.
        final int _tmp = entity.getArchived() ? 1 : 0;
        statement.bindLong(4, _tmp);
        final int _tmp_1 = entity.getDiscussionCenter() ? 1 : 0;
        statement.bindLong(5, _tmp_1);
        final int _tmp_2 = entity.getNotificationChannel() ? 1 : 0;
        statement.bindLong(6, _tmp_2);
        final int _tmp_3 = entity.getChannel() ? 1 : 0;
        statement.bindLong(7, _tmp_3);
        if (entity.getSubtype() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getSubtype());
        }
        final int _tmp_4 = entity.getPersonal() ? 1 : 0;
        statement.bindLong(9, _tmp_4);
        final int _tmp_5 = entity.getSupport() ? 1 : 0;
        statement.bindLong(10, _tmp_5);
        // owner_id is a nullable Long, and unboxing a null Long would throw. A chat without an
        // owner is therefore stored as NULL, and findReadingStat then makes no user lookup for it.
        // The other nullable id columns (20 to 22 and 28) follow the same rule.
        if (entity.getOwnerId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getOwnerId());
        }
        // members_count, messages_count and unread_messages_count are primitive ints, so they are
        // always bound, with 0 when nothing was counted.
        statement.bindLong(12, entity.getMembersCount());
        final int _tmp_6 = entity.getFavorite() ? 1 : 0;
        statement.bindLong(13, _tmp_6);
        final int _tmp_7 = entity.getMuted() ? 1 : 0;
        statement.bindLong(14, _tmp_7);
        // hidden is the only nullable Boolean of the chat, so it keeps three states: null stays
        // NULL, false becomes 0 and true becomes 1. findReadingStat reads it back into null, false
        // or true, so the missing case survives a round trip.
        final Integer _tmp_8;
        if (entity.getHidden() == null) {
          _tmp_8 = null;
        } else {
          _tmp_8 = (entity.getHidden() ? 1 : 0);
        }
        if (_tmp_8 == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, _tmp_8);
        }
        final int _tmp_9 = entity.getMentioned() ? 1 : 0;
        statement.bindLong(16, _tmp_9);
        final int _tmp_10 = entity.isMember() ? 1 : 0;
        statement.bindLong(17, _tmp_10);
        statement.bindLong(18, entity.getMessagesCount());
        statement.bindLong(19, entity.getUnreadMessagesCount());
        if (entity.getLastReadMessageId() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.getLastReadMessageId());
        }
        if (entity.getLastMessageId() == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.getLastMessageId());
        }
        if (entity.getParentEntityId() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getParentEntityId());
        }
        if (entity.getParentEntityType() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getParentEntityType());
        }
        // The converter decides the text form of last_message_at. Whenever it returns null, for
        // instance for a missing time, the column receives NULL rather than an empty string.
        final String _tmp_11 = __converters.formatDateTime(entity.getLastMessageAt());
        if (_tmp_11 == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, _tmp_11);
        }
        if (entity.getAvatarUrl() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getAvatarUrl());
        }
        if (entity.getAvatarColor() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getAvatarColor());
        }
        if (entity.getAvatarLetters() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getAvatarLetters());
        }
        if (entity.getInterlocutorId() == null) {
          statement.bindNull(28);
        } else {
          statement.bindLong(28, entity.getInterlocutorId());
        }
        // workspace_id is text, not a number, so it is bound with bindString even though it is an
        // id.
        if (entity.getWorkspaceId() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.getWorkspaceId());
        }
        final int _tmp_12 = entity.getPermissionWrite() ? 1 : 0;
        statement.bindLong(30, _tmp_12);
        final int _tmp_13 = entity.getPermissionInvite() ? 1 : 0;
        statement.bindLong(31, _tmp_13);
        final int _tmp_14 = entity.getPermissionKick() ? 1 : 0;
        statement.bindLong(32, _tmp_14);
        final int _tmp_15 = entity.getPermissionTransfer() ? 1 : 0;
        statement.bindLong(33, _tmp_15);
        final int _tmp_16 = entity.getPermissionEdit() ? 1 : 0;
        statement.bindLong(34, _tmp_16);
        final int _tmp_17 = entity.getPermissionArchive() ? 1 : 0;
        statement.bindLong(35, _tmp_17);
        final int _tmp_18 = entity.getPermissionLeave() ? 1 : 0;
        statement.bindLong(36, _tmp_18);
        final int _tmp_19 = entity.getPermissionHide() ? 1 : 0;
        statement.bindLong(37, _tmp_19);
        final int _tmp_20 = entity.getPermissionDelete() ? 1 : 0;
        statement.bindLong(38, _tmp_20);
        // Each of the three id lists is flattened by joinIds into a single text column. On read,
        // splitIds restores it, so the two converter methods must stay inverse for lists to
        // survive a write and a read.
        final String _tmp_21 = __converters.joinIds(entity.getManagerIds());
        if (_tmp_21 == null) {
          statement.bindNull(39);
        } else {
          statement.bindString(39, _tmp_21);
        }
        final String _tmp_22 = __converters.joinIds(entity.getMemberIds());
        if (_tmp_22 == null) {
          statement.bindNull(40);
        } else {
          statement.bindString(40, _tmp_22);
        }
        final String _tmp_23 = __converters.joinIds(entity.getWithoutTagMemberIds());
        if (_tmp_23 == null) {
          statement.bindNull(41);
        } else {
          statement.bindString(41, _tmp_23);
        }
      }
    };
    // Delete adapter: the statement is keyed solely by id.
    this.__deletionAdapterOfChatGroup = new EntityDeletionOrUpdateAdapter<ChatGroup>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `chats` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ChatGroup entity) {
        // Only the key is bound, so an entity whose other fields are stale or partly filled still
        // removes the right row. A missing id simply deletes nothing.
        statement.bindLong(1, entity.getId());
      }
    };
    // Update adapter: 42 placeholders, 41 for the SET list and one for the WHERE clause.
    this.__updateAdapterOfChatGroup = new EntityDeletionOrUpdateAdapter<ChatGroup>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes SQLite delete any other row that would break a uniqueness constraint
        // during the rewrite, instead of aborting the update. The SET list rewrites every column,
        // so an update replaces the whole stored row with the entity's values, including nulls.
        return "UPDATE OR REPLACE `chats` SET `id` = ?,`name` = ?,`token` = ?,`archived` = ?,`discussion_center` = ?,`notification_channel` = ?,`channel` = ?,`subtype` = ?,`personal` = ?,`support` = ?,`owner_id` = ?,`members_count` = ?,`favorite` = ?,`muted` = ?,`hidden` = ?,`mentioned` = ?,`is_member` = ?,`messages_count` = ?,`unread_messages_count` = ?,`last_read_message_id` = ?,`last_message_id` = ?,`parent_entity_id` = ?,`parent_entity_type` = ?,`last_message_at` = ?,`avatar_url` = ?,`avatar_color` = ?,`avatar_letters` = ?,`interlocutor_id` = ?,`workspace_id` = ?,`permission_write` = ?,`permission_invite` = ?,`permission_kick` = ?,`permission_transfer` = ?,`permission_edit` = ?,`permission_archive` = ?,`permission_leave` = ?,`permission_hide` = ?,`permission_delete` = ?,`manager_ids` = ?,`member_ids` = ?,`without_tag_member_ids` = ? WHERE `id` = ?";
      }

      // Binds indices 1 to 41 exactly as the insert adapter does, so a column change has to be
      // made in both binders and both SQL strings. Index 42 then repeats the id for the WHERE
      // clause.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ChatGroup entity) {
        // id is also bound to itself in the SET part. For an entity with id 42, both index 1 and
        // index 42 receive 42, so the key never changes during an update.
        statement.bindLong(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getToken() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getToken());
        }
        final int _tmp = entity.getArchived() ? 1 : 0;
        statement.bindLong(4, _tmp);
        final int _tmp_1 = entity.getDiscussionCenter() ? 1 : 0;
        statement.bindLong(5, _tmp_1);
        final int _tmp_2 = entity.getNotificationChannel() ? 1 : 0;
        statement.bindLong(6, _tmp_2);
        final int _tmp_3 = entity.getChannel() ? 1 : 0;
        statement.bindLong(7, _tmp_3);
        if (entity.getSubtype() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getSubtype());
        }
        final int _tmp_4 = entity.getPersonal() ? 1 : 0;
        statement.bindLong(9, _tmp_4);
        final int _tmp_5 = entity.getSupport() ? 1 : 0;
        statement.bindLong(10, _tmp_5);
        if (entity.getOwnerId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getOwnerId());
        }
        statement.bindLong(12, entity.getMembersCount());
        final int _tmp_6 = entity.getFavorite() ? 1 : 0;
        statement.bindLong(13, _tmp_6);
        final int _tmp_7 = entity.getMuted() ? 1 : 0;
        statement.bindLong(14, _tmp_7);
        final Integer _tmp_8;
        if (entity.getHidden() == null) {
          _tmp_8 = null;
        } else {
          _tmp_8 = (entity.getHidden() ? 1 : 0);
        }
        if (_tmp_8 == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, _tmp_8);
        }
        final int _tmp_9 = entity.getMentioned() ? 1 : 0;
        statement.bindLong(16, _tmp_9);
        final int _tmp_10 = entity.isMember() ? 1 : 0;
        statement.bindLong(17, _tmp_10);
        statement.bindLong(18, entity.getMessagesCount());
        statement.bindLong(19, entity.getUnreadMessagesCount());
        if (entity.getLastReadMessageId() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.getLastReadMessageId());
        }
        if (entity.getLastMessageId() == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.getLastMessageId());
        }
        if (entity.getParentEntityId() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getParentEntityId());
        }
        if (entity.getParentEntityType() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getParentEntityType());
        }
        final String _tmp_11 = __converters.formatDateTime(entity.getLastMessageAt());
        if (_tmp_11 == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, _tmp_11);
        }
        if (entity.getAvatarUrl() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getAvatarUrl());
        }
        if (entity.getAvatarColor() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getAvatarColor());
        }
        if (entity.getAvatarLetters() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getAvatarLetters());
        }
        if (entity.getInterlocutorId() == null) {
          statement.bindNull(28);
        } else {
          statement.bindLong(28, entity.getInterlocutorId());
        }
        if (entity.getWorkspaceId() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.getWorkspaceId());
        }
        final int _tmp_12 = entity.getPermissionWrite() ? 1 : 0;
        statement.bindLong(30, _tmp_12);
        final int _tmp_13 = entity.getPermissionInvite() ? 1 : 0;
        statement.bindLong(31, _tmp_13);
        final int _tmp_14 = entity.getPermissionKick() ? 1 : 0;
        statement.bindLong(32, _tmp_14);
        final int _tmp_15 = entity.getPermissionTransfer() ? 1 : 0;
        statement.bindLong(33, _tmp_15);
        final int _tmp_16 = entity.getPermissionEdit() ? 1 : 0;
        statement.bindLong(34, _tmp_16);
        final int _tmp_17 = entity.getPermissionArchive() ? 1 : 0;
        statement.bindLong(35, _tmp_17);
        final int _tmp_18 = entity.getPermissionLeave() ? 1 : 0;
        statement.bindLong(36, _tmp_18);
        final int _tmp_19 = entity.getPermissionHide() ? 1 : 0;
        statement.bindLong(37, _tmp_19);
        final int _tmp_20 = entity.getPermissionDelete() ? 1 : 0;
        statement.bindLong(38, _tmp_20);
        final String _tmp_21 = __converters.joinIds(entity.getManagerIds());
        if (_tmp_21 == null) {
          statement.bindNull(39);
        } else {
          statement.bindString(39, _tmp_21);
        }
        final String _tmp_22 = __converters.joinIds(entity.getMemberIds());
        if (_tmp_22 == null) {
          statement.bindNull(40);
        } else {
          statement.bindString(40, _tmp_22);
        }
        final String _tmp_23 = __converters.joinIds(entity.getWithoutTagMemberIds());
        if (_tmp_23 == null) {
          statement.bindNull(41);
        } else {
          statement.bindString(41, _tmp_23);
        }
        // Final placeholder of the WHERE clause. Because it carries the same id as index 1, an
        // update can only rewrite the row it found and never moves it to another key.
        statement.bindLong(42, entity.getId());
      }
    };
  }

  // Room asks for converters that must be handed in from outside. None are needed here because
  // Converters is created directly in the field above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Inserts one chat and returns its row id. With INSERT OR IGNORE, a chat whose id is already
  // present is not written, and the statement reports -1 instead. A caller can use this to tell a
  // newly stored chat from one that was already there, and then update the existing one if needed.
  @Override
  protected Object insertGetId(final ChatGroup chat, final Continuation<? super Long> $completion) {
    // The true flag makes CoroutinesRoom run the callable on Room's transaction executor. The
    // explicit begin, success and end steps below then wrap the single write, so it either commits
    // completely or not at all.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // The transaction has to begin before the adapter runs, so that the insert and the later
        // commit happen on the same connection.
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfChatGroup.insertAndReturnId(chat);
          // Marking success has to come after the write and before endTransaction. If the insert
          // throws, this line is skipped, and the finally block ends the transaction without it,
          // which rolls the write back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // endTransaction runs on every path, success or exception, so the connection is never
          // left inside an open transaction for the next caller.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs its statement inside its own explicit transaction on the transaction executor, and
  // resumes the caller with Unit only after the commit.
  @Override
  protected Object delete(final ChatGroup chat, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfChatGroup.handle(chat);
          // The commit happens only if handle returned normally. An exception skips this line, so
          // the finally block rolls back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Handles the whole list inside a single transaction. If any element throws, none of the list's
  // changes remain. An empty list commits an empty transaction and changes nothing.
  @Override
  protected Object insertAllRaw(final List<? extends ChatGroup> groups,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __deletionAdapterOfChatGroup.handleMultiple(groups);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns one id per input element, in input order. Because the SQL uses OR IGNORE, each element
  // whose id is already stored yields -1 in its slot. For example, a new chat followed by a known
  // one gives [its row id, -1]. An empty list returns an empty list.
  @Override
  protected Object insertAllGetIds(final List<? extends ChatGroup> groups,
      final Continuation<? super List<Long>> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
      @Override
      @NonNull
      public List<Long> call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter runs all the inserts on one compiled statement inside this single
          // transaction, so the ids list and the stored rows agree or the whole batch is rolled
          // back.
          final List<Long> _result = __insertionAdapterOfChatGroup.insertAndReturnIdsList(groups);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Same single-transaction shape as the other list writes: an exception on any element rolls back
  // the whole batch, and the caller gets Unit only after the commit.
  @Override
  protected Object deleteAllRaw(final List<? extends ChatGroup> groups,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfChatGroup.handleMultiple(groups);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Loads one chat by id together with all its related objects into a ChatContext, or returns null
  // when no row has that id. The cursor is walked twice. The first pass collects the keys each
  // relation needs, then the private fetchers run one IN query per relation, and the second pass
  // assembles the result from the filled maps.
  @Override
  public Object findReadingStat(final long chatId, final Continuation<? super ChatContext> $completion) {
    // LIMIT 1 caps the result at one row. The key-gathering loop below is written for many rows,
    // but here it sees at most one.
    final String _sql = "SELECT * FROM chats WHERE id = ? LIMIT 1";
    // The statement is taken from Room's pool with one bind slot. It is released in the finally
    // block once the single query has run, because it is not reused.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chatId);
    // The signal lets the query be abandoned when the calling coroutine is cancelled while the
    // cursor is still being read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction executor is used. The main query and each relation query run as
    // separate reads.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ChatContext>() {
      @Override
      @Nullable
      public ChatContext call() throws Exception {
        // The true argument lets DBUtil return a copied cursor. This matters because the method
        // rewinds the cursor and walks it a second time after the relation queries have run.
        final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
        try {
          // Columns are looked up by name because SELECT * promises no order. A column that is
          // missing throws at once, instead of reading the wrong field later.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
          // Several local names below do not match the column they read, for example
          // discussion_center read into IsShared and workspace_id read into PermissionsJson. Only
          // the column string and the later constructor position decide which field a value
          // reaches.
          final int _cursorIndexOfIsShared = CursorUtil.getColumnIndexOrThrow(_cursor, "discussion_center");
          final int _cursorIndexOfIsPrivate = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_channel");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
          final int _cursorIndexOfSubtype = CursorUtil.getColumnIndexOrThrow(_cursor, "subtype");
          final int _cursorIndexOfIsDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "personal");
          final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "support");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_id");
          final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "members_count");
          final int _cursorIndexOfIsStarred = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
          final int _cursorIndexOfIsMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "muted");
          final int _cursorIndexOfFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
          final int _cursorIndexOfIsClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "mentioned");
          final int _cursorIndexOfIsExpanded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_member");
          final int _cursorIndexOfTotalUnreadMessages = CursorUtil.getColumnIndexOrThrow(_cursor, "messages_count");
          final int _cursorIndexOfUnreadMessagesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread_messages_count");
          final int _cursorIndexOfLastReadId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_message_id");
          final int _cursorIndexOfLastMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_id");
          final int _cursorIndexOfParentEntityId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_entity_id");
          final int _cursorIndexOfParentEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_entity_type");
          final int _cursorIndexOfLastMessageTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_at");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_url");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_color");
          final int _cursorIndexOfAvatarLetters = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_letters");
          final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "interlocutor_id");
          final int _cursorIndexOfPermissionsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "workspace_id");
          final int _cursorIndexOfCanWrite = CursorUtil.getColumnIndexOrThrow(_cursor, "permission_write");
          final int _cursorIndexOfCanInvite = CursorUtil.getColumnIndexOrThrow(_cursor, "permission_invite");
          final int _cursorIndexOfCanKick = CursorUtil.getColumnIndexOrThrow(_cursor, "permission_kick");
          final int _cursorIndexOfCanTransferOwnership = CursorUtil.getColumnIndexOrThrow(_cursor, "permission_transfer");
          final int _cursorIndexOfCanEdit = CursorUtil.getColumnIndexOrThrow(_cursor, "permission_edit");
          final int _cursorIndexOfCanArchive = CursorUtil.getColumnIndexOrThrow(_cursor, "permission_archive");
          final int _cursorIndexOfCanLeave = CursorUtil.getColumnIndexOrThrow(_cursor, "permission_leave");
          final int _cursorIndexOfCanHide = CursorUtil.getColumnIndexOrThrow(_cursor, "permission_hide");
          final int _cursorIndexOfCanDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "permission_delete");
          final int _cursorIndexOfManagerIds = CursorUtil.getColumnIndexOrThrow(_cursor, "manager_ids");
          final int _cursorIndexOfMemberIds = CursorUtil.getColumnIndexOrThrow(_cursor, "member_ids");
          final int _cursorIndexOfWithoutTagMemberIds = CursorUtil.getColumnIndexOrThrow(_cursor, "without_tag_member_ids");
          // One map per relation, each keyed by the id that relation is looked up with. The
          // interlocutor context uses owner_id, the interlocutor uses interlocutor_id and the last
          // message uses last_message_id. The deal, properties, responsible users, tags and
          // clients are all keyed by the chat's own id.
          final LongSparseArray<UserContext> _collectionInterlocutorContext = new LongSparseArray<UserContext>();
          final LongSparseArray<UserProfile> _collectionInterlocutor = new LongSparseArray<UserProfile>();
          final LongSparseArray<MessageContext> _collectionLastMessageContext = new LongSparseArray<MessageContext>();
          final LongSparseArray<Deal2> _collectionDeal = new LongSparseArray<Deal2>();
          final LongSparseArray<ArrayList<FieldDefinition>> _collectionProperties = new LongSparseArray<ArrayList<FieldDefinition>>();
          final LongSparseArray<ArrayList<UserProfile>> _collectionResponsibleUsers = new LongSparseArray<ArrayList<UserProfile>>();
          final LongSparseArray<ArrayList<IdRange>> _collectionTags = new LongSparseArray<ArrayList<IdRange>>();
          final LongSparseArray<ArrayList<TypedId>> _collectionLeads = new LongSparseArray<ArrayList<TypedId>>();
          // First pass: only keys are recorded. Single-value relations store a null placeholder
          // that a fetcher later replaces. List relations get an empty list up front, which the
          // fetchers append to in place. LongSparseArray keeps each key once, so a repeated id is
          // only looked up once.
          while (_cursor.moveToNext()) {
            // owner_id is nullable. A NULL is skipped rather than read with getLong, which would
            // give 0, so a chat without an owner causes no user lookup at all.
            if (!_cursor.isNull(_cursorIndexOfParentId)) {
              final long _tmpKey = _cursor.getLong(_cursorIndexOfParentId);
              _collectionInterlocutorContext.put(_tmpKey, null);
            }
            // interlocutor_id follows the same rule: it is recorded only when present, and it
            // feeds the plain profile fetcher rather than the context fetcher.
            if (!_cursor.isNull(_cursorIndexOfOwnerId)) {
              final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfOwnerId);
              _collectionInterlocutor.put(_tmpKey_1, null);
            }
            // last_message_id is recorded only when present, so a chat without messages issues no
            // messages query.
            if (!_cursor.isNull(_cursorIndexOfLastMessageId)) {
              final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfLastMessageId);
              _collectionLastMessageContext.put(_tmpKey_2, null);
            }
            // The chat id is read without a null test, because the entity holds it as a primitive.
            // The deal key is therefore always the chat's own id.
            final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfId);
            _collectionDeal.put(_tmpKey_3, null);
            final long _tmpKey_4 = _cursor.getLong(_cursorIndexOfId);
            // Calling get before put keeps one shared list per chat id, even if the same id
            // appeared on several rows. The fetcher later appends to that very list.
            ArrayList<FieldDefinition> _tmpPropertiesCollection = _collectionProperties.get(_tmpKey_4);
            if (_tmpPropertiesCollection == null) {
              _tmpPropertiesCollection = new ArrayList<FieldDefinition>();
              _collectionProperties.put(_tmpKey_4, _tmpPropertiesCollection);
            }
            final long _tmpKey_5 = _cursor.getLong(_cursorIndexOfId);
            ArrayList<UserProfile> _tmpResponsibleUsersCollection = _collectionResponsibleUsers.get(_tmpKey_5);
            if (_tmpResponsibleUsersCollection == null) {
              _tmpResponsibleUsersCollection = new ArrayList<UserProfile>();
              _collectionResponsibleUsers.put(_tmpKey_5, _tmpResponsibleUsersCollection);
            }
            final long _tmpKey_6 = _cursor.getLong(_cursorIndexOfId);
            ArrayList<IdRange> _tmpTagsCollection = _collectionTags.get(_tmpKey_6);
            if (_tmpTagsCollection == null) {
              _tmpTagsCollection = new ArrayList<IdRange>();
              _collectionTags.put(_tmpKey_6, _tmpTagsCollection);
            }
            final long _tmpKey_7 = _cursor.getLong(_cursorIndexOfId);
            ArrayList<TypedId> _tmpLeadsCollection = _collectionLeads.get(_tmpKey_7);
            if (_tmpLeadsCollection == null) {
              _tmpLeadsCollection = new ArrayList<TypedId>();
              _collectionLeads.put(_tmpKey_7, _tmpLeadsCollection);
            }
          }
          // Rewinds to before the first row. The relation queries below open their own cursors,
          // and the second pass then restarts this one with moveToFirst.
          _cursor.moveToPosition(-1);
          // All eight fetchers must finish before assembly, because they fill the maps in place.
          // Each one queries only the keys gathered above, with one IN statement per relation, or
          // per chunk when there are too many keys.
          __fetchRelationshipUsersAsUserContext(_collectionInterlocutorContext);
          __fetchRelationshipUsersAsUserProfile(_collectionInterlocutor);
          __fetchRelationshipMessagesAsMessageContext(_collectionLastMessageContext);
          __fetchRelationshipDealsAsDeal2(_collectionDeal);
          __fetchRelationshipPropertiesAsFieldDefinition(_collectionProperties);
          __fetchRelationshipResponsibleUsersAsUserProfile(_collectionResponsibleUsers);
          __fetchRelationshipChatGroupTagsAsIdRange(_collectionTags);
          __fetchRelationshipDealClientsAsTypedId(_collectionLeads);
          final ChatContext _result;
          // moveToFirst fails only when no chat matched. In that case the method returns null
          // rather than a ChatContext with empty parts.
          if (_cursor.moveToFirst()) {
            final ChatGroup _tmpChat;
            // The chat part becomes null only when every column of the row is NULL. A row found
            // through `id = ?` always has a non-null id, so in practice a ChatGroup is always
            // built.
            if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfArchived) && _cursor.isNull(_cursorIndexOfIsShared) && _cursor.isNull(_cursorIndexOfIsPrivate) && _cursor.isNull(_cursorIndexOfIsActive) && _cursor.isNull(_cursorIndexOfSubtype) && _cursor.isNull(_cursorIndexOfIsDefault) && _cursor.isNull(_cursorIndexOfIsSystem) && _cursor.isNull(_cursorIndexOfParentId) && _cursor.isNull(_cursorIndexOfCount) && _cursor.isNull(_cursorIndexOfIsStarred) && _cursor.isNull(_cursorIndexOfIsMuted) && _cursor.isNull(_cursorIndexOfFlagged) && _cursor.isNull(_cursorIndexOfIsClosed) && _cursor.isNull(_cursorIndexOfIsExpanded) && _cursor.isNull(_cursorIndexOfTotalUnreadMessages) && _cursor.isNull(_cursorIndexOfUnreadMessagesCount) && _cursor.isNull(_cursorIndexOfLastReadId) && _cursor.isNull(_cursorIndexOfLastMessageId) && _cursor.isNull(_cursorIndexOfParentEntityId) && _cursor.isNull(_cursorIndexOfParentEntityType) && _cursor.isNull(_cursorIndexOfLastMessageTime) && _cursor.isNull(_cursorIndexOfImageUrl) && _cursor.isNull(_cursorIndexOfColor) && _cursor.isNull(_cursorIndexOfAvatarLetters) && _cursor.isNull(_cursorIndexOfOwnerId) && _cursor.isNull(_cursorIndexOfPermissionsJson) && _cursor.isNull(_cursorIndexOfCanWrite) && _cursor.isNull(_cursorIndexOfCanInvite) && _cursor.isNull(_cursorIndexOfCanKick) && _cursor.isNull(_cursorIndexOfCanTransferOwnership) && _cursor.isNull(_cursorIndexOfCanEdit) && _cursor.isNull(_cursorIndexOfCanArchive) && _cursor.isNull(_cursorIndexOfCanLeave) && _cursor.isNull(_cursorIndexOfCanHide) && _cursor.isNull(_cursorIndexOfCanDelete) && _cursor.isNull(_cursorIndexOfManagerIds) && _cursor.isNull(_cursorIndexOfMemberIds) && _cursor.isNull(_cursorIndexOfWithoutTagMemberIds)) {
              _tmpChat = null;
            } else {
              // The id is primitive and read without a null test, matching how the adapters always
              // bind it.
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfName);
              }
              final String _tmpToken;
              if (_cursor.isNull(_cursorIndexOfToken)) {
                _tmpToken = null;
              } else {
                _tmpToken = _cursor.getString(_cursorIndexOfToken);
              }
              // Each boolean column is read as an int, and any non-zero value counts as true. This
              // mirrors the 1 and 0 written by the adapters, so a stored 1 comes back as true.
              final boolean _tmpIsActive;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfArchived);
              _tmpIsActive = _tmp != 0;
              final boolean _tmpIsArchived;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfIsShared);
              _tmpIsArchived = _tmp_1 != 0;
              final boolean _tmpIsPrivate;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfIsPrivate);
              _tmpIsPrivate = _tmp_2 != 0;
              final boolean _tmpIsShared;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfIsActive);
              _tmpIsShared = _tmp_3 != 0;
              final String _tmpSubtype;
              if (_cursor.isNull(_cursorIndexOfSubtype)) {
                _tmpSubtype = null;
              } else {
                _tmpSubtype = _cursor.getString(_cursorIndexOfSubtype);
              }
              final boolean _tmpIsDefault;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfIsDefault);
              _tmpIsDefault = _tmp_4 != 0;
              final boolean _tmpIsSystem;
              final int _tmp_5;
              _tmp_5 = _cursor.getInt(_cursorIndexOfIsSystem);
              _tmpIsSystem = _tmp_5 != 0;
              // owner_id comes back as a nullable Long, so a stored NULL stays null here instead
              // of turning into 0.
              final Long _tmpParentId;
              if (_cursor.isNull(_cursorIndexOfParentId)) {
                _tmpParentId = null;
              } else {
                _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
              }
              final int _tmpCount;
              _tmpCount = _cursor.getInt(_cursorIndexOfCount);
              final boolean _tmpIsStarred;
              final int _tmp_6;
              _tmp_6 = _cursor.getInt(_cursorIndexOfIsStarred);
              _tmpIsStarred = _tmp_6 != 0;
              final boolean _tmpIsMuted;
              final int _tmp_7;
              _tmp_7 = _cursor.getInt(_cursorIndexOfIsMuted);
              _tmpIsMuted = _tmp_7 != 0;
              // hidden keeps its three states on read: NULL becomes a null Boolean, 0 becomes
              // false, and any other value becomes true.
              final Boolean _tmpFlagged;
              final Integer _tmp_8;
              if (_cursor.isNull(_cursorIndexOfFlagged)) {
                _tmp_8 = null;
              } else {
                _tmp_8 = _cursor.getInt(_cursorIndexOfFlagged);
              }
              if (_tmp_8 == null) {
                _tmpFlagged = null;
              } else {
                _tmpFlagged = _tmp_8 != 0;
              }
              final boolean _tmpIsClosed;
              final int _tmp_9;
              _tmp_9 = _cursor.getInt(_cursorIndexOfIsClosed);
              _tmpIsClosed = _tmp_9 != 0;
              final boolean _tmpIsEditable;
              final int _tmp_10;
              _tmp_10 = _cursor.getInt(_cursorIndexOfIsExpanded);
              _tmpIsEditable = _tmp_10 != 0;
              // messages_count and unread_messages_count are read as plain ints, in the same
              // constructor slots they occupy in the column list.
              final int _tmpPriority;
              _tmpPriority = _cursor.getInt(_cursorIndexOfTotalUnreadMessages);
              final int _tmpUnreadCount;
              _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadMessagesCount);
              final Long _tmpStatusId;
              if (_cursor.isNull(_cursorIndexOfLastReadId)) {
                _tmpStatusId = null;
              } else {
                _tmpStatusId = _cursor.getLong(_cursorIndexOfLastReadId);
              }
              final Long _tmpStageId;
              if (_cursor.isNull(_cursorIndexOfLastMessageId)) {
                _tmpStageId = null;
              } else {
                _tmpStageId = _cursor.getLong(_cursorIndexOfLastMessageId);
              }
              final Long _tmpOwnerId;
              if (_cursor.isNull(_cursorIndexOfParentEntityId)) {
                _tmpOwnerId = null;
              } else {
                _tmpOwnerId = _cursor.getLong(_cursorIndexOfParentEntityId);
              }
              final String _tmpPermissionsJson;
              if (_cursor.isNull(_cursorIndexOfParentEntityType)) {
                _tmpPermissionsJson = null;
              } else {
                _tmpPermissionsJson = _cursor.getString(_cursorIndexOfParentEntityType);
              }
              final DateTime _tmpDescription;
              final String _tmp_11;
              if (_cursor.isNull(_cursorIndexOfLastMessageTime)) {
                _tmp_11 = null;
              } else {
                _tmp_11 = _cursor.getString(_cursorIndexOfLastMessageTime);
              }
              // parseDateTime is handed null when the column is NULL. What it returns in that case
              // is decided by the converter, not by this method.
              _tmpDescription = __converters.parseDateTime(_tmp_11);
              final String _tmpImageUrl;
              if (_cursor.isNull(_cursorIndexOfImageUrl)) {
                _tmpImageUrl = null;
              } else {
                _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
              }
              final String _tmpColor;
              if (_cursor.isNull(_cursorIndexOfColor)) {
                _tmpColor = null;
              } else {
                _tmpColor = _cursor.getString(_cursorIndexOfColor);
              }
              final String _tmpAvatarLetters;
              if (_cursor.isNull(_cursorIndexOfAvatarLetters)) {
                _tmpAvatarLetters = null;
              } else {
                _tmpAvatarLetters = _cursor.getString(_cursorIndexOfAvatarLetters);
              }
              // interlocutor_id is read into a nullable Long here as well, matching the null test
              // used when its key was gathered.
              final Long _tmpLastSeenId;
              if (_cursor.isNull(_cursorIndexOfOwnerId)) {
                _tmpLastSeenId = null;
              } else {
                _tmpLastSeenId = _cursor.getLong(_cursorIndexOfOwnerId);
              }
              final String _tmpTitle;
              if (_cursor.isNull(_cursorIndexOfPermissionsJson)) {
                _tmpTitle = null;
              } else {
                _tmpTitle = _cursor.getString(_cursorIndexOfPermissionsJson);
              }
              final boolean _tmpCanWrite;
              final int _tmp_12;
              _tmp_12 = _cursor.getInt(_cursorIndexOfCanWrite);
              _tmpCanWrite = _tmp_12 != 0;
              final boolean _tmpCanInvite;
              final int _tmp_13;
              _tmp_13 = _cursor.getInt(_cursorIndexOfCanInvite);
              _tmpCanInvite = _tmp_13 != 0;
              final boolean _tmpCanKick;
              final int _tmp_14;
              _tmp_14 = _cursor.getInt(_cursorIndexOfCanKick);
              _tmpCanKick = _tmp_14 != 0;
              final boolean _tmpCanTransferOwnership;
              final int _tmp_15;
              _tmp_15 = _cursor.getInt(_cursorIndexOfCanTransferOwnership);
              _tmpCanTransferOwnership = _tmp_15 != 0;
              final boolean _tmpCanEdit;
              final int _tmp_16;
              _tmp_16 = _cursor.getInt(_cursorIndexOfCanEdit);
              _tmpCanEdit = _tmp_16 != 0;
              final boolean _tmpCanArchive;
              final int _tmp_17;
              _tmp_17 = _cursor.getInt(_cursorIndexOfCanArchive);
              _tmpCanArchive = _tmp_17 != 0;
              final boolean _tmpCanLeave;
              final int _tmp_18;
              _tmp_18 = _cursor.getInt(_cursorIndexOfCanLeave);
              _tmpCanLeave = _tmp_18 != 0;
              final boolean _tmpCanHide;
              final int _tmp_19;
              _tmp_19 = _cursor.getInt(_cursorIndexOfCanHide);
              _tmpCanHide = _tmp_19 != 0;
              final boolean _tmpCanDelete;
              final int _tmp_20;
              _tmp_20 = _cursor.getInt(_cursorIndexOfCanDelete);
              _tmpCanDelete = _tmp_20 != 0;
              // manager_ids, member_ids and without_tag_member_ids are read as text and then
              // turned back into IdList values by splitIds.
              final IdList _tmpManagerIds;
              final String _tmp_21;
              if (_cursor.isNull(_cursorIndexOfManagerIds)) {
                _tmp_21 = null;
              } else {
                _tmp_21 = _cursor.getString(_cursorIndexOfManagerIds);
              }
              // splitIds rebuilds the IdList from the joined text that joinIds wrote. It is also
              // handed null whenever the column is NULL.
              _tmpManagerIds = __converters.splitIds(_tmp_21);
              final IdList _tmpMemberIds;
              final String _tmp_22;
              if (_cursor.isNull(_cursorIndexOfMemberIds)) {
                _tmp_22 = null;
              } else {
                _tmp_22 = _cursor.getString(_cursorIndexOfMemberIds);
              }
              _tmpMemberIds = __converters.splitIds(_tmp_22);
              final IdList _tmpWithoutTagMemberIds;
              final String _tmp_23;
              if (_cursor.isNull(_cursorIndexOfWithoutTagMemberIds)) {
                _tmp_23 = null;
              } else {
                _tmp_23 = _cursor.getString(_cursorIndexOfWithoutTagMemberIds);
              }
              _tmpWithoutTagMemberIds = __converters.splitIds(_tmp_23);
              // Arguments are positional and follow the table's column order, from id through
              // without_tag_member_ids. Their order here, not the local variable names, must match
              // the ChatGroup constructor.
              _tmpChat = new ChatGroup(_tmpId,_tmpName,_tmpToken,_tmpIsActive,_tmpIsArchived,_tmpIsPrivate,_tmpIsShared,_tmpSubtype,_tmpIsDefault,_tmpIsSystem,_tmpParentId,_tmpCount,_tmpIsStarred,_tmpIsMuted,_tmpFlagged,_tmpIsClosed,_tmpIsEditable,_tmpPriority,_tmpUnreadCount,_tmpStatusId,_tmpStageId,_tmpOwnerId,_tmpPermissionsJson,_tmpDescription,_tmpImageUrl,_tmpColor,_tmpAvatarLetters,_tmpLastSeenId,_tmpTitle,_tmpCanWrite,_tmpCanInvite,_tmpCanKick,_tmpCanTransferOwnership,_tmpCanEdit,_tmpCanArchive,_tmpCanLeave,_tmpCanHide,_tmpCanDelete,_tmpManagerIds,_tmpMemberIds,_tmpWithoutTagMemberIds);
            }
            // Relation lookups repeat the null tests of the first pass. A NULL foreign key
            // therefore yields a null relation instead of a map lookup for key 0.
            final UserContext _tmpInterlocutorContext;
            if (!_cursor.isNull(_cursorIndexOfParentId)) {
              final long _tmpKey_8 = _cursor.getLong(_cursorIndexOfParentId);
              // This stays null when the fetcher found no users row for this key, because the
              // placeholder stored in the first pass is then never replaced.
              _tmpInterlocutorContext = _collectionInterlocutorContext.get(_tmpKey_8);
            } else {
              _tmpInterlocutorContext = null;
            }
            final UserProfile _tmpInterlocutor;
            // The interlocutor profile is looked up by interlocutor_id, the same column its key
            // came from, so the read and the lookup always agree.
            if (!_cursor.isNull(_cursorIndexOfOwnerId)) {
              final long _tmpKey_9 = _cursor.getLong(_cursorIndexOfOwnerId);
              _tmpInterlocutor = _collectionInterlocutor.get(_tmpKey_9);
            } else {
              _tmpInterlocutor = null;
            }
            final MessageContext _tmpLastMessageContext;
            if (!_cursor.isNull(_cursorIndexOfLastMessageId)) {
              final long _tmpKey_10 = _cursor.getLong(_cursorIndexOfLastMessageId);
              _tmpLastMessageContext = _collectionLastMessageContext.get(_tmpKey_10);
            } else {
              _tmpLastMessageContext = null;
            }
            // The deal has no null test: its key is the chat id, which is always present.
            final Deal2 _tmpDeal;
            final long _tmpKey_11 = _cursor.getLong(_cursorIndexOfId);
            // The deal shares the chat's id. It is null when the deals table has no row with that
            // id.
            _tmpDeal = _collectionDeal.get(_tmpKey_11);
            ArrayList<FieldDefinition> _tmpProperties_1;
            final long _tmpKey_12 = _cursor.getLong(_cursorIndexOfId);
            _tmpProperties_1 = _collectionProperties.get(_tmpKey_12);
            // The first pass always stored a list under this key, so this fallback only guards a
            // missing entry. Callers always receive a list, empty when nothing matched, and never
            // null.
            if (_tmpProperties_1 == null) {
              _tmpProperties_1 = new ArrayList<app.chats.entity.FieldDefinition>();
            }
            ArrayList<UserProfile> _tmpResponsibleUsers_1;
            final long _tmpKey_13 = _cursor.getLong(_cursorIndexOfId);
            _tmpResponsibleUsers_1 = _collectionResponsibleUsers.get(_tmpKey_13);
            if (_tmpResponsibleUsers_1 == null) {
              _tmpResponsibleUsers_1 = new ArrayList<app.chats.entity.UserProfile>();
            }
            ArrayList<IdRange> _tmpTags_1;
            final long _tmpKey_14 = _cursor.getLong(_cursorIndexOfId);
            _tmpTags_1 = _collectionTags.get(_tmpKey_14);
            if (_tmpTags_1 == null) {
              _tmpTags_1 = new ArrayList<app.chats.entity.IdRange>();
            }
            ArrayList<TypedId> _tmpLeads_1;
            final long _tmpKey_15 = _cursor.getLong(_cursorIndexOfId);
            _tmpLeads_1 = _collectionLeads.get(_tmpKey_15);
            if (_tmpLeads_1 == null) {
              _tmpLeads_1 = new ArrayList<app.chats.entity.TypedId>();
            }
            // ChatContext bundles the chat row and its eight relations in the constructor order
            // shown. The single-value relations may be null, while the four lists never are.
            _result = new ChatContext(_tmpChat,_tmpInterlocutorContext,_tmpInterlocutor,_tmpLastMessageContext,_tmpDeal,_tmpProperties_1,_tmpResponsibleUsers_1,_tmpTags_1,_tmpLeads_1);
          } else {
            // No matching row: the caller gets null, and none of the collected maps are used.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled statement released even when mapping throws, so a
          // failed read leaks neither.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow that runs the query when collected and again after each invalidation of
  // `chats`. Every run emits a PageRange built from the unread count and two message ids, or null
  // while the chat row is absent. Collectors therefore see reading progress change without
  // polling.
  @Override
  public Flow<PageRange> observeReadingStat(final long chatId) {
    // Only three columns are selected. The positions 0, 1 and 2 used below follow this SELECT
    // order instead of name lookups, so reordering the columns here reorders the values given to
    // PageRange.
    final String _sql = "SELECT unread_messages_count, last_read_message_id, last_message_id FROM chats WHERE id = ?";
    // The statement is bound once here and reused by every re-run of the flow. That is why it is
    // not released in the callable's finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chatId);
    // The table list tells Room which invalidations re-run the callable. Writes to other tables,
    // such as messages, never trigger a new emission from this flow.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"chats"}, new Callable<PageRange>() {
      @Override
      @Nullable
      public PageRange call() throws Exception {
        // false: the cursor is read once and forward, so no copy is requested.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final PageRange _result;
          // id is the key the adapters match on, so at most one row is expected, and only the
          // first is read.
          if (_cursor.moveToFirst()) {
            final int _tmpUnreadMessagesCount;
            // unread_messages_count is read as a primitive int, so a NULL would read as 0.
            _tmpUnreadMessagesCount = _cursor.getInt(0);
            final Long _tmpBeginning;
            // The two message ids stay nullable. A NULL id is emitted as null rather than 0, so
            // collectors can tell an unset id from a real one.
            if (_cursor.isNull(1)) {
              _tmpBeginning = null;
            } else {
              _tmpBeginning = _cursor.getLong(1);
            }
            final Long _tmpUpcoming;
            if (_cursor.isNull(2)) {
              _tmpUpcoming = null;
            } else {
              _tmpUpcoming = _cursor.getLong(2);
            }
            // Argument order is the unread count, then last_read_message_id, then last_message_id,
            // exactly as selected.
            _result = new PageRange(_tmpUnreadMessagesCount,_tmpBeginning,_tmpUpcoming);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The statement must survive for the next re-run of the
          // flow.
          _cursor.close();
        }
      }

      // The pooled statement is returned to Room once the callable is garbage-collected, which
      // happens after the flow and its collectors no longer reference it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Runs the base-class insert inside withTransaction, so every database step it performs through
  // this DAO's hooks commits together or not at all. The hooks' own explicit transactions become
  // nested inside this outer one.
  @Override
  public Object insert(final ChatGroup chat, final Continuation<? super Unit> $completion) {
    // The lambda passes the transaction's continuation to the super call. This is how a Java
    // subclass invokes the inherited Kotlin suspend method from within withTransaction.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ChatDaoImpl.super.insert(chat, __cont), $completion);
  }

  // Same wrapping for the base-class insertAll: the whole list is handled as one unit, so a
  // failure part way leaves none of its writes.
  @Override
  public Object insertAll(final List<? extends ChatGroup> chats,
      final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ChatDaoImpl.super.insertAll(chats, __cont), $completion);
  }

  // Same wrapping for the base-class deleteMissing: whatever reads and writes it performs run on
  // one connection and commit together.
  @Override
  public Object deleteMissing(final List<? extends ChatGroup> actualChats,
      final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ChatDaoImpl.super.deleteMissing(actualChats, __cont), $completion);
  }

  // Replaces each null placeholder in the map with a UserContext for that user id, built from the
  // users row and from the properties whose owner_id equals the user id. Keys with no users row
  // keep their null value. The map is both the input key set and the output.
  private void __fetchRelationshipUsersAsUserContext(
      @NonNull final LongSparseArray<UserContext> _map) {
    // No keys means there is nothing to look up, so no query is issued and the map stays as it is.
    if (_map.isEmpty()) {
      return;
    }
    // Query in chunks so no statement exceeds the bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Batches are filled with null placeholders, and putAll copies the filled values back into
      // the caller's map. For example, with a limit of 999 and 2,100 keys, the loop recurses on
      // 999 keys, then on another 999, and finally on the remaining 102 after the loop.
      LongSparseArray<UserContext> _tmpInnerMap = new LongSparseArray<UserContext>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        // A full batch is fetched and merged immediately, then swapped for a fresh map, so each
        // key is queried exactly once.
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipUsersAsUserContext(_tmpInnerMap);
          // putAll is needed for single-value maps: the recursive call wrote its results into the
          // batch map, not into the caller's map.
          _map.putAll(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<UserContext>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // This is the leftover partial batch. It is skipped when the key count is an exact multiple
      // of the limit.
      if (_tmpIndex > 0) {
        __fetchRelationshipUsersAsUserContext(_tmpInnerMap);
        _map.putAll(_tmpInnerMap);
      }
      // Returns after chunking, so the single-query path below never binds more parameters than
      // the limit allows.
      return;
    }
    // Builds `... WHERE id IN (?,?,...)` with one placeholder per key. The 18 selected columns fix
    // the indices 0 to 17 used below.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`name`,`last_name`,`display_name`,`nickname`,`email`,`phone`,`sip`,`avatar_url`,`avatar_color`,`avatar_letters`,`suspended`,`confirmed`,`last_seen`,`company_role`,`company_id`,`company_name`,`department` FROM `users` WHERE `id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The only bind arguments are the keys, one per placeholder.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in LongSparseArray's ascending key order. This order does not affect which
    // rows match.
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // true lets DBUtil return a copied cursor. This fetcher walks its rows twice, once for
    // property keys and once to build results.
    final Cursor _cursor = DBUtil.query(__db, _stmt, true, null);
    try {
      // If the query's columns did not include id, rows could not be matched to keys, so the
      // method returns and leaves every value null. The finally block still closes the cursor.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // Fixed positions are valid because the SELECT above names these columns explicitly and in
      // this order.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfName = 1;
      final int _cursorIndexOfLastName = 2;
      final int _cursorIndexOfDisplayName = 3;
      final int _cursorIndexOfNickname = 4;
      final int _cursorIndexOfEmail = 5;
      final int _cursorIndexOfPhone = 6;
      final int _cursorIndexOfSip = 7;
      final int _cursorIndexOfAvatarUrl = 8;
      final int _cursorIndexOfAvatarColor = 9;
      final int _cursorIndexOfAvatarLetters = 10;
      final int _cursorIndexOfSuspended = 11;
      final int _cursorIndexOfConfirmed = 12;
      final int _cursorIndexOfLastSeen = 13;
      final int _cursorIndexOfCompanyRole = 14;
      final int _cursorIndexOfCompanyId = 15;
      final int _cursorIndexOfCompanyName = 16;
      final int _cursorIndexOfDepartment = 17;
      // Nested relation: the properties of each found user, keyed by user id and collected with
      // the same two-pass pattern as findReadingStat.
      final LongSparseArray<ArrayList<FieldDefinition>> _collectionProperties = new LongSparseArray<ArrayList<FieldDefinition>>();
      while (_cursor.moveToNext()) {
        final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
        ArrayList<FieldDefinition> _tmpPropertiesCollection = _collectionProperties.get(_tmpKey_1);
        if (_tmpPropertiesCollection == null) {
          _tmpPropertiesCollection = new ArrayList<FieldDefinition>();
          _collectionProperties.put(_tmpKey_1, _tmpPropertiesCollection);
        }
      }
      // Rewinds so the second loop sees every row again once the properties are loaded.
      _cursor.moveToPosition(-1);
      // Runs the shared properties fetcher with user ids. It matches on the properties owner_id
      // column, the same column on which chat properties are matched by chat id in
      // findReadingStat.
      __fetchRelationshipPropertiesAsFieldDefinition(_collectionProperties);
      // Second pass: each row whose id was requested becomes a UserContext.
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey;
          _tmpKey = _cursor.getLong(_itemKeyIndex);
          // Rows are applied only to keys the caller asked for. Inside a chunk, that means only
          // that chunk's keys.
          if (_map.containsKey(_tmpKey)) {
            final UserProfile _item_1;
            // A row with all columns NULL yields a null profile. The row was found by its id, so
            // the id is not NULL, and a profile is built whenever a row exists.
            if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfLastName) && _cursor.isNull(_cursorIndexOfDisplayName) && _cursor.isNull(_cursorIndexOfNickname) && _cursor.isNull(_cursorIndexOfEmail) && _cursor.isNull(_cursorIndexOfPhone) && _cursor.isNull(_cursorIndexOfSip) && _cursor.isNull(_cursorIndexOfAvatarUrl) && _cursor.isNull(_cursorIndexOfAvatarColor) && _cursor.isNull(_cursorIndexOfAvatarLetters) && _cursor.isNull(_cursorIndexOfSuspended) && _cursor.isNull(_cursorIndexOfConfirmed) && _cursor.isNull(_cursorIndexOfLastSeen) && _cursor.isNull(_cursorIndexOfCompanyRole) && _cursor.isNull(_cursorIndexOfCompanyId) && _cursor.isNull(_cursorIndexOfCompanyName) && _cursor.isNull(_cursorIndexOfDepartment)) {
              _item_1 = null;
            } else {
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfName);
              }
              final String _tmpLastName;
              if (_cursor.isNull(_cursorIndexOfLastName)) {
                _tmpLastName = null;
              } else {
                _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
              }
              final String _tmpDisplayName;
              if (_cursor.isNull(_cursorIndexOfDisplayName)) {
                _tmpDisplayName = null;
              } else {
                _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
              }
              final String _tmpNickname;
              if (_cursor.isNull(_cursorIndexOfNickname)) {
                _tmpNickname = null;
              } else {
                _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
              }
              final String _tmpEmail;
              if (_cursor.isNull(_cursorIndexOfEmail)) {
                _tmpEmail = null;
              } else {
                _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
              }
              final String _tmpPhone;
              if (_cursor.isNull(_cursorIndexOfPhone)) {
                _tmpPhone = null;
              } else {
                _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
              }
              final String _tmpSip;
              if (_cursor.isNull(_cursorIndexOfSip)) {
                _tmpSip = null;
              } else {
                _tmpSip = _cursor.getString(_cursorIndexOfSip);
              }
              final String _tmpAvatarUrl;
              if (_cursor.isNull(_cursorIndexOfAvatarUrl)) {
                _tmpAvatarUrl = null;
              } else {
                _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
              }
              final String _tmpAvatarColor;
              if (_cursor.isNull(_cursorIndexOfAvatarColor)) {
                _tmpAvatarColor = null;
              } else {
                _tmpAvatarColor = _cursor.getString(_cursorIndexOfAvatarColor);
              }
              final String _tmpAvatarLetters;
              if (_cursor.isNull(_cursorIndexOfAvatarLetters)) {
                _tmpAvatarLetters = null;
              } else {
                _tmpAvatarLetters = _cursor.getString(_cursorIndexOfAvatarLetters);
              }
              final boolean _tmpSuspended;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfSuspended);
              // suspended and confirmed are read as ints, with non-zero meaning true. A NULL
              // column reads as 0 and therefore as false.
              _tmpSuspended = _tmp != 0;
              final boolean _tmpConfirmed;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfConfirmed);
              _tmpConfirmed = _tmp_1 != 0;
              final DateTime _tmpLastSeen;
              final String _tmp_2;
              if (_cursor.isNull(_cursorIndexOfLastSeen)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = _cursor.getString(_cursorIndexOfLastSeen);
              }
              // last_seen goes through the same parseDateTime as the chat's last message time, so
              // both use one stored date format.
              _tmpLastSeen = __converters.parseDateTime(_tmp_2);
              final String _tmpCompanyRole;
              if (_cursor.isNull(_cursorIndexOfCompanyRole)) {
                _tmpCompanyRole = null;
              } else {
                _tmpCompanyRole = _cursor.getString(_cursorIndexOfCompanyRole);
              }
              final Long _tmpCompanyId;
              if (_cursor.isNull(_cursorIndexOfCompanyId)) {
                _tmpCompanyId = null;
              } else {
                _tmpCompanyId = _cursor.getLong(_cursorIndexOfCompanyId);
              }
              final String _tmpCompanyName;
              if (_cursor.isNull(_cursorIndexOfCompanyName)) {
                _tmpCompanyName = null;
              } else {
                _tmpCompanyName = _cursor.getString(_cursorIndexOfCompanyName);
              }
              final String _tmpDepartment;
              if (_cursor.isNull(_cursorIndexOfDepartment)) {
                _tmpDepartment = null;
              } else {
                _tmpDepartment = _cursor.getString(_cursorIndexOfDepartment);
              }
              _item_1 = new UserProfile(_tmpId,_tmpName,_tmpLastName,_tmpDisplayName,_tmpNickname,_tmpEmail,_tmpPhone,_tmpSip,_tmpAvatarUrl,_tmpAvatarColor,_tmpAvatarLetters,_tmpSuspended,_tmpConfirmed,_tmpLastSeen,_tmpCompanyRole,_tmpCompanyId,_tmpCompanyName,_tmpDepartment);
            }
            // The properties list is keyed by the user's own id, read again from the id column.
            ArrayList<FieldDefinition> _tmpProperties_1;
            final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfId);
            _tmpProperties_1 = _collectionProperties.get(_tmpKey_2);
            if (_tmpProperties_1 == null) {
              _tmpProperties_1 = new ArrayList<FieldDefinition>();
            }
            // Every found user gets a UserContext even when it has no properties, because the
            // first pass stored an empty list for its id.
            final UserContext _item_2 = new UserContext(_item_1,_tmpProperties_1);
            // Overwrites the null placeholder. When the map is a chunk, the chunking code above
            // then copies this value into the full map.
            _map.put(_tmpKey, _item_2);
          }
        }
      }
    } finally {
      // Runs on every exit, including the early return when the id column is missing.
      _cursor.close();
    }
  }

  // Fills a map of user id to UserProfile from the users table, with no nested relations, so one
  // forward pass over the cursor is enough. It serves the chat's interlocutor and the authors of
  // messages. Ids with no users row stay null.
  private void __fetchRelationshipUsersAsUserProfile(
      @NonNull final LongSparseArray<UserProfile> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Query in chunks so no statement exceeds the bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Chunking works as in the context fetcher: null placeholders per batch, then putAll to copy
      // each batch's profiles back.
      LongSparseArray<UserProfile> _tmpInnerMap = new LongSparseArray<UserProfile>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipUsersAsUserProfile(_tmpInnerMap);
          _map.putAll(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<UserProfile>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipUsersAsUserProfile(_tmpInnerMap);
        _map.putAll(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Same 18 user columns as the context fetcher, so the fixed positions below are identical.
    _stringBuilder.append("SELECT `id`,`name`,`last_name`,`display_name`,`nickname`,`email`,`phone`,`sip`,`avatar_url`,`avatar_color`,`avatar_letters`,`suspended`,`confirmed`,`last_seen`,`company_role`,`company_id`,`company_name`,`department` FROM `users` WHERE `id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // false: this cursor is read only once, front to back, so no copy is requested.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // Without an id column, no row can be matched, and the method returns with the map
      // untouched.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfName = 1;
      final int _cursorIndexOfLastName = 2;
      final int _cursorIndexOfDisplayName = 3;
      final int _cursorIndexOfNickname = 4;
      final int _cursorIndexOfEmail = 5;
      final int _cursorIndexOfPhone = 6;
      final int _cursorIndexOfSip = 7;
      final int _cursorIndexOfAvatarUrl = 8;
      final int _cursorIndexOfAvatarColor = 9;
      final int _cursorIndexOfAvatarLetters = 10;
      final int _cursorIndexOfSuspended = 11;
      final int _cursorIndexOfConfirmed = 12;
      final int _cursorIndexOfLastSeen = 13;
      final int _cursorIndexOfCompanyRole = 14;
      final int _cursorIndexOfCompanyId = 15;
      final int _cursorIndexOfCompanyName = 16;
      final int _cursorIndexOfDepartment = 17;
      while (_cursor.moveToNext()) {
        // A NULL id cannot match any key, so that row is skipped.
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey;
          _tmpKey = _cursor.getLong(_itemKeyIndex);
          if (_map.containsKey(_tmpKey)) {
            // Unlike the context fetcher, there is no all-NULL test here. Every row that matches a
            // key becomes a profile.
            final UserProfile _item_1;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpLastName;
            if (_cursor.isNull(_cursorIndexOfLastName)) {
              _tmpLastName = null;
            } else {
              _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
            }
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final String _tmpNickname;
            if (_cursor.isNull(_cursorIndexOfNickname)) {
              _tmpNickname = null;
            } else {
              _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
            }
            final String _tmpEmail;
            if (_cursor.isNull(_cursorIndexOfEmail)) {
              _tmpEmail = null;
            } else {
              _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            }
            final String _tmpPhone;
            if (_cursor.isNull(_cursorIndexOfPhone)) {
              _tmpPhone = null;
            } else {
              _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            }
            final String _tmpSip;
            if (_cursor.isNull(_cursorIndexOfSip)) {
              _tmpSip = null;
            } else {
              _tmpSip = _cursor.getString(_cursorIndexOfSip);
            }
            final String _tmpAvatarUrl;
            if (_cursor.isNull(_cursorIndexOfAvatarUrl)) {
              _tmpAvatarUrl = null;
            } else {
              _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
            }
            final String _tmpAvatarColor;
            if (_cursor.isNull(_cursorIndexOfAvatarColor)) {
              _tmpAvatarColor = null;
            } else {
              _tmpAvatarColor = _cursor.getString(_cursorIndexOfAvatarColor);
            }
            final String _tmpAvatarLetters;
            if (_cursor.isNull(_cursorIndexOfAvatarLetters)) {
              _tmpAvatarLetters = null;
            } else {
              _tmpAvatarLetters = _cursor.getString(_cursorIndexOfAvatarLetters);
            }
            final boolean _tmpSuspended;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSuspended);
            _tmpSuspended = _tmp != 0;
            final boolean _tmpConfirmed;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfConfirmed);
            _tmpConfirmed = _tmp_1 != 0;
            final DateTime _tmpLastSeen;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfLastSeen)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfLastSeen);
            }
            _tmpLastSeen = __converters.parseDateTime(_tmp_2);
            final String _tmpCompanyRole;
            if (_cursor.isNull(_cursorIndexOfCompanyRole)) {
              _tmpCompanyRole = null;
            } else {
              _tmpCompanyRole = _cursor.getString(_cursorIndexOfCompanyRole);
            }
            final Long _tmpCompanyId;
            if (_cursor.isNull(_cursorIndexOfCompanyId)) {
              _tmpCompanyId = null;
            } else {
              _tmpCompanyId = _cursor.getLong(_cursorIndexOfCompanyId);
            }
            final String _tmpCompanyName;
            if (_cursor.isNull(_cursorIndexOfCompanyName)) {
              _tmpCompanyName = null;
            } else {
              _tmpCompanyName = _cursor.getString(_cursorIndexOfCompanyName);
            }
            final String _tmpDepartment;
            if (_cursor.isNull(_cursorIndexOfDepartment)) {
              _tmpDepartment = null;
            } else {
              _tmpDepartment = _cursor.getString(_cursorIndexOfDepartment);
            }
            // Constructor arguments follow the SELECT column order, from id through department.
            _item_1 = new UserProfile(_tmpId,_tmpName,_tmpLastName,_tmpDisplayName,_tmpNickname,_tmpEmail,_tmpPhone,_tmpSip,_tmpAvatarUrl,_tmpAvatarColor,_tmpAvatarLetters,_tmpSuspended,_tmpConfirmed,_tmpLastSeen,_tmpCompanyRole,_tmpCompanyId,_tmpCompanyName,_tmpDepartment);
            // Replaces the placeholder for this user id. Ids that never appear in the cursor keep
            // null.
            _map.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Fills a map of message id to MessageContext, made of the messages row with its author profile,
  // attachments and reactions. It uses the same two-pass cursor walk as findReadingStat, and runs
  // three further fetchers between the passes. A message id with no row keeps its null value.
  private void __fetchRelationshipMessagesAsMessageContext(
      @NonNull final LongSparseArray<MessageContext> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Query in chunks so no statement exceeds the bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Batches carry null placeholders, and putAll copies each batch's contexts back. This is
      // safe because the recursive call fills only the batch map it was given.
      LongSparseArray<MessageContext> _tmpInnerMap = new LongSparseArray<MessageContext>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipMessagesAsMessageContext(_tmpInnerMap);
          _map.putAll(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<MessageContext>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipMessagesAsMessageContext(_tmpInnerMap);
        _map.putAll(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // 29 columns, which fix the indices 0 to 28 below. The positions must keep tracking this
    // column list whenever a column is added or moved.
    _stringBuilder.append("SELECT `id`,`uuid`,`chat_id`,`is_important`,`is_reading`,`is_read`,`is_lightning`,`is_shared`,`token`,`content`,`created_at`,`edited_at`,`kind`,`images_count`,`files_count`,`reactions_count`,`user_id`,`linked_id`,`thread_id`,`parent_message_id`,`next_message_id`,`prev_message_id`,`link_preview_title`,`link_preview_description`,`link_preview_imageUrl`,`link_preview_domain`,`link_preview_originalLink`,`link_preview_url`,`link_preview_type` FROM `messages` WHERE `id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // true lets DBUtil return a copied cursor, because the rows are walked again after the nested
    // fetchers have run.
    final Cursor _cursor = DBUtil.query(__db, _stmt, true, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfUuid = 1;
      final int _cursorIndexOfChatId = 2;
      // Several local names differ from their columns. is_important is read as Important, content
      // as Text, user_id as OwnerId, linked_id as DocumentId, and next_message_id and
      // prev_message_id as NextId and NextId_1. The column list order is what decides each field.
      final int _cursorIndexOfImportant = 3;
      final int _cursorIndexOfReading = 4;
      final int _cursorIndexOfRead = 5;
      final int _cursorIndexOfLightning = 6;
      final int _cursorIndexOfPersonal = 7;
      final int _cursorIndexOfToken = 8;
      final int _cursorIndexOfText = 9;
      final int _cursorIndexOfCreatedAt = 10;
      final int _cursorIndexOfUpdatedAt = 11;
      final int _cursorIndexOfKind = 12;
      final int _cursorIndexOfImagesCount = 13;
      final int _cursorIndexOfFilesCount = 14;
      final int _cursorIndexOfReactionsCount = 15;
      final int _cursorIndexOfOwnerId = 16;
      final int _cursorIndexOfDocumentId = 17;
      final int _cursorIndexOfThreadId = 18;
      final int _cursorIndexOfParentMessageId = 19;
      final int _cursorIndexOfNextId = 20;
      final int _cursorIndexOfNextId_1 = 21;
      final int _cursorIndexOfLinkPreviewTitle = 22;
      final int _cursorIndexOfLinkPreviewDescription = 23;
      final int _cursorIndexOfLinkPreviewImageUrl = 24;
      final int _cursorIndexOfLinkPreviewDomain = 25;
      final int _cursorIndexOfLinkPreviewOriginalLink = 26;
      final int _cursorIndexOfLinkPreviewUrl = 27;
      final int _cursorIndexOfLinkPreviewType = 28;
      // Author, attachments and reactions are keyed as the first pass records them: the author by
      // user_id, and the two lists by message id.
      final LongSparseArray<UserProfile> _collectionOwner = new LongSparseArray<UserProfile>();
      final LongSparseArray<ArrayList<FileAttachment>> _collectionAttaches = new LongSparseArray<ArrayList<FileAttachment>>();
      final LongSparseArray<ArrayList<Invitation>> _collectionReactions = new LongSparseArray<ArrayList<Invitation>>();
      // First pass: records one author key per row and creates empty attachment and reaction lists
      // per message id.
      while (_cursor.moveToNext()) {
        // user_id is read as a plain long, matching the message's primitive owner field. The
        // author map therefore always receives a key for every message row.
        final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfOwnerId);
        _collectionOwner.put(_tmpKey_3, null);
        final long _tmpKey_4 = _cursor.getLong(_cursorIndexOfId);
        ArrayList<FileAttachment> _tmpAttachesCollection = _collectionAttaches.get(_tmpKey_4);
        if (_tmpAttachesCollection == null) {
          _tmpAttachesCollection = new ArrayList<FileAttachment>();
          _collectionAttaches.put(_tmpKey_4, _tmpAttachesCollection);
        }
        final long _tmpKey_5 = _cursor.getLong(_cursorIndexOfId);
        ArrayList<Invitation> _tmpReactionsCollection = _collectionReactions.get(_tmpKey_5);
        if (_tmpReactionsCollection == null) {
          _tmpReactionsCollection = new ArrayList<Invitation>();
          _collectionReactions.put(_tmpKey_5, _tmpReactionsCollection);
        }
      }
      // Rewinds the cursor, then runs the three nested fetchers so their maps are complete before
      // the second pass reads them.
      _cursor.moveToPosition(-1);
      // Reuses the plain profile fetcher. An author missing from users stays null and surfaces as
      // a null owner in the context.
      __fetchRelationshipUsersAsUserProfile(_collectionOwner);
      __fetchRelationshipAttachesAsFileAttachment(_collectionAttaches);
      __fetchRelationshipReactionsAsInvitation(_collectionReactions);
      // Second pass: builds a MessageContext for every row whose id was requested, replacing that
      // key's placeholder.
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey;
          _tmpKey = _cursor.getLong(_itemKeyIndex);
          if (_map.containsKey(_tmpKey)) {
            final Message2 _item_1;
            // A row with all 29 columns NULL yields a null message. The row was found by its id,
            // so in practice a Message2 is built.
            if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfUuid) && _cursor.isNull(_cursorIndexOfChatId) && _cursor.isNull(_cursorIndexOfImportant) && _cursor.isNull(_cursorIndexOfReading) && _cursor.isNull(_cursorIndexOfRead) && _cursor.isNull(_cursorIndexOfLightning) && _cursor.isNull(_cursorIndexOfPersonal) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfText) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfKind) && _cursor.isNull(_cursorIndexOfImagesCount) && _cursor.isNull(_cursorIndexOfFilesCount) && _cursor.isNull(_cursorIndexOfReactionsCount) && _cursor.isNull(_cursorIndexOfOwnerId) && _cursor.isNull(_cursorIndexOfDocumentId) && _cursor.isNull(_cursorIndexOfThreadId) && _cursor.isNull(_cursorIndexOfParentMessageId) && _cursor.isNull(_cursorIndexOfNextId) && _cursor.isNull(_cursorIndexOfNextId_1) && _cursor.isNull(_cursorIndexOfLinkPreviewTitle) && _cursor.isNull(_cursorIndexOfLinkPreviewDescription) && _cursor.isNull(_cursorIndexOfLinkPreviewImageUrl) && _cursor.isNull(_cursorIndexOfLinkPreviewDomain) && _cursor.isNull(_cursorIndexOfLinkPreviewOriginalLink) && _cursor.isNull(_cursorIndexOfLinkPreviewUrl) && _cursor.isNull(_cursorIndexOfLinkPreviewType)) {
              _item_1 = null;
            } else {
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final String _tmpUuid;
              if (_cursor.isNull(_cursorIndexOfUuid)) {
                _tmpUuid = null;
              } else {
                _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
              }
              final long _tmpChatId;
              _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
              final boolean _tmpImportant;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfImportant);
              _tmpImportant = _tmp != 0;
              final boolean _tmpReading;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfReading);
              _tmpReading = _tmp_1 != 0;
              final boolean _tmpRead;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfRead);
              _tmpRead = _tmp_2 != 0;
              final boolean _tmpLightning;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfLightning);
              _tmpLightning = _tmp_3 != 0;
              final boolean _tmpPersonal;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfPersonal);
              _tmpPersonal = _tmp_4 != 0;
              final String _tmpToken;
              if (_cursor.isNull(_cursorIndexOfToken)) {
                _tmpToken = null;
              } else {
                _tmpToken = _cursor.getString(_cursorIndexOfToken);
              }
              final String _tmpText;
              if (_cursor.isNull(_cursorIndexOfText)) {
                _tmpText = null;
              } else {
                _tmpText = _cursor.getString(_cursorIndexOfText);
              }
              final DateTime _tmpCreatedDate;
              final String _tmp_5;
              if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                _tmp_5 = null;
              } else {
                _tmp_5 = _cursor.getString(_cursorIndexOfCreatedAt);
              }
              _tmpCreatedDate = __converters.parseDateTime(_tmp_5);
              final DateTime _tmpUpdatedDate;
              final String _tmp_6;
              if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
                _tmp_6 = null;
              } else {
                _tmp_6 = _cursor.getString(_cursorIndexOfUpdatedAt);
              }
              _tmpUpdatedDate = __converters.parseDateTime(_tmp_6);
              final int _tmpKind;
              // kind is kept as the raw int, and this class applies no mapping to it.
              _tmpKind = _cursor.getInt(_cursorIndexOfKind);
              final int _tmpImagesCount;
              _tmpImagesCount = _cursor.getInt(_cursorIndexOfImagesCount);
              final int _tmpFilesCount;
              _tmpFilesCount = _cursor.getInt(_cursorIndexOfFilesCount);
              final int _tmpReactionsCount;
              _tmpReactionsCount = _cursor.getInt(_cursorIndexOfReactionsCount);
              final long _tmpOwnerId;
              _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
              final Long _tmpDocumentId;
              if (_cursor.isNull(_cursorIndexOfDocumentId)) {
                _tmpDocumentId = null;
              } else {
                _tmpDocumentId = _cursor.getLong(_cursorIndexOfDocumentId);
              }
              final Long _tmpThreadId;
              if (_cursor.isNull(_cursorIndexOfThreadId)) {
                _tmpThreadId = null;
              } else {
                _tmpThreadId = _cursor.getLong(_cursorIndexOfThreadId);
              }
              final Long _tmpParentMessageId;
              if (_cursor.isNull(_cursorIndexOfParentMessageId)) {
                _tmpParentMessageId = null;
              } else {
                _tmpParentMessageId = _cursor.getLong(_cursorIndexOfParentMessageId);
              }
              // The next and previous message ids are read as primitives, so a NULL column becomes
              // 0 in the message.
              final long _tmpNextId;
              _tmpNextId = _cursor.getLong(_cursorIndexOfNextId);
              final long _tmpNextId_1;
              _tmpNextId_1 = _cursor.getLong(_cursorIndexOfNextId_1);
              final String _tmpLinkPreviewTitle;
              if (_cursor.isNull(_cursorIndexOfLinkPreviewTitle)) {
                _tmpLinkPreviewTitle = null;
              } else {
                _tmpLinkPreviewTitle = _cursor.getString(_cursorIndexOfLinkPreviewTitle);
              }
              final String _tmpLinkPreviewDescription;
              if (_cursor.isNull(_cursorIndexOfLinkPreviewDescription)) {
                _tmpLinkPreviewDescription = null;
              } else {
                _tmpLinkPreviewDescription = _cursor.getString(_cursorIndexOfLinkPreviewDescription);
              }
              final String _tmpLinkPreviewImageUrl;
              if (_cursor.isNull(_cursorIndexOfLinkPreviewImageUrl)) {
                _tmpLinkPreviewImageUrl = null;
              } else {
                _tmpLinkPreviewImageUrl = _cursor.getString(_cursorIndexOfLinkPreviewImageUrl);
              }
              final String _tmpLinkPreviewDomain;
              if (_cursor.isNull(_cursorIndexOfLinkPreviewDomain)) {
                _tmpLinkPreviewDomain = null;
              } else {
                _tmpLinkPreviewDomain = _cursor.getString(_cursorIndexOfLinkPreviewDomain);
              }
              final String _tmpLinkPreviewOriginalLink;
              if (_cursor.isNull(_cursorIndexOfLinkPreviewOriginalLink)) {
                _tmpLinkPreviewOriginalLink = null;
              } else {
                _tmpLinkPreviewOriginalLink = _cursor.getString(_cursorIndexOfLinkPreviewOriginalLink);
              }
              final String _tmpLinkPreviewUrl;
              if (_cursor.isNull(_cursorIndexOfLinkPreviewUrl)) {
                _tmpLinkPreviewUrl = null;
              } else {
                _tmpLinkPreviewUrl = _cursor.getString(_cursorIndexOfLinkPreviewUrl);
              }
              final String _tmpLinkPreviewType;
              if (_cursor.isNull(_cursorIndexOfLinkPreviewType)) {
                _tmpLinkPreviewType = null;
              } else {
                _tmpLinkPreviewType = _cursor.getString(_cursorIndexOfLinkPreviewType);
              }
              _item_1 = new Message2(_tmpId,_tmpUuid,_tmpChatId,_tmpImportant,_tmpReading,_tmpRead,_tmpLightning,_tmpPersonal,_tmpToken,_tmpText,_tmpCreatedDate,_tmpUpdatedDate,_tmpKind,_tmpImagesCount,_tmpFilesCount,_tmpReactionsCount,_tmpOwnerId,_tmpDocumentId,_tmpThreadId,_tmpParentMessageId,_tmpNextId,_tmpNextId_1,_tmpLinkPreviewTitle,_tmpLinkPreviewDescription,_tmpLinkPreviewImageUrl,_tmpLinkPreviewDomain,_tmpLinkPreviewOriginalLink,_tmpLinkPreviewUrl,_tmpLinkPreviewType);
            }
            // The message can be null only in the all-NULL case. The context is still built and
            // stored.
            final Message2 _tmpLastMessage;
            _tmpLastMessage = _item_1;
            final UserProfile _tmpOwner;
            // Looks up the author with the same user_id read used in the first pass, so the lookup
            // key always matches a gathered key.
            _tmpOwner = _collectionOwner.get(_cursor.getLong(_cursorIndexOfOwnerId));
            ArrayList<FileAttachment> _tmpAttaches_1;
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
            _tmpAttaches_1 = _collectionAttaches.get(_tmpKey_1);
            if (_tmpAttaches_1 == null) {
              _tmpAttaches_1 = new ArrayList<app.chats.entity.FileAttachment>();
            }
            ArrayList<Invitation> _tmpReactions_1;
            final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfId);
            _tmpReactions_1 = _collectionReactions.get(_tmpKey_2);
            if (_tmpReactions_1 == null) {
              _tmpReactions_1 = new ArrayList<app.chats.entity.Invitation>();
            }
            // Every matched message gets a context whose attachment and reaction lists are not
            // null; a list is empty when nothing was found.
            final MessageContext _item_2 = new MessageContext(_tmpLastMessage,_tmpOwner,_tmpAttaches_1,_tmpReactions_1);
            _map.put(_tmpKey, _item_2);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Fills a map of id to Deal2 from the deals table. findReadingStat keys it by chat id, so a deal
  // is attached to a chat only when the two share the same id. Keys without a deals row stay null.
  private void __fetchRelationshipDealsAsDeal2(
      @NonNull final LongSparseArray<Deal2> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Query in chunks so no statement exceeds the bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Chunked like the other single-value fetchers: null placeholders per batch, and putAll
      // afterwards to copy the results back.
      LongSparseArray<Deal2> _tmpInnerMap = new LongSparseArray<Deal2>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipDealsAsDeal2(_tmpInnerMap);
          _map.putAll(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<Deal2>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipDealsAsDeal2(_tmpInnerMap);
        _map.putAll(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Eight columns, so the positions below run from 0 to 7 in this order.
    _stringBuilder.append("SELECT `id`,`cost`,`state`,`stage_id`,`client_title`,`with_active_tasks`,`responsible_users_count`,`number` FROM `deals` WHERE `id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // false: a single forward pass over the cursor is enough here.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = 0;
      // The fixed positions mirror the SELECT, but several local names differ from their columns.
      // cost is read as Price, stage_id as MessagesCount, client_title as Title, with_active_tasks
      // as OwnerId and responsible_users_count as MembersCount. Follow the position, not the name.
      final int _cursorIndexOfPrice = 1;
      final int _cursorIndexOfState = 2;
      final int _cursorIndexOfMessagesCount = 3;
      final int _cursorIndexOfTitle = 4;
      final int _cursorIndexOfOwnerId = 5;
      final int _cursorIndexOfMembersCount = 6;
      final int _cursorIndexOfNumber = 7;
      // Single forward pass: each row whose id was requested replaces that key's placeholder with
      // a Deal2.
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        if (_map.containsKey(_tmpKey)) {
          final Deal2 _item_1;
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          final double _tmpPrice;
          // cost is read as a double, so a NULL column becomes 0.0.
          _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
          final String _tmpState;
          if (_cursor.isNull(_cursorIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _cursor.getString(_cursorIndexOfState);
          }
          final long _tmpStatusId;
          // stage_id is read as a plain long and client_title as nullable text. Both are passed to
          // Deal2 in SELECT order, as its fourth and fifth arguments.
          _tmpStatusId = _cursor.getLong(_cursorIndexOfMessagesCount);
          final String _tmpStageId;
          if (_cursor.isNull(_cursorIndexOfTitle)) {
            _tmpStageId = null;
          } else {
            _tmpStageId = _cursor.getString(_cursorIndexOfTitle);
          }
          // with_active_tasks keeps three states: NULL becomes null, 0 becomes false, and any
          // other value becomes true.
          final Boolean _tmpHasActiveTasks;
          final Integer _tmp;
          if (_cursor.isNull(_cursorIndexOfOwnerId)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getInt(_cursorIndexOfOwnerId);
          }
          if (_tmp == null) {
            _tmpHasActiveTasks = null;
          } else {
            _tmpHasActiveTasks = _tmp != 0;
          }
          final int _tmpMembersCount;
          _tmpMembersCount = _cursor.getInt(_cursorIndexOfMembersCount);
          final String _tmpNumber;
          if (_cursor.isNull(_cursorIndexOfNumber)) {
            _tmpNumber = null;
          } else {
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
          }
          _item_1 = new Deal2(_tmpId,_tmpPrice,_tmpState,_tmpStatusId,_tmpStageId,_tmpHasActiveTasks,_tmpMembersCount,_tmpNumber);
          // Overwrites the placeholder. A chat whose id has no deals row keeps null and gets no
          // deal.
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Appends properties rows to the lists already in the map, matching rows by owner_id. It serves
  // chats, keyed by chat id, and users, keyed by user id, so which rows land where depends only on
  // the caller's keys. Lists of keys with no rows stay empty.
  private void __fetchRelationshipPropertiesAsFieldDefinition(
      @NonNull final LongSparseArray<ArrayList<FieldDefinition>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Query in chunks so no statement exceeds the bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<FieldDefinition>> _tmpInnerMap = new LongSparseArray<ArrayList<FieldDefinition>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // List maps carry the caller's own list objects into each chunk. Rows appended by the
        // recursive call are therefore already in the caller's map, and no putAll is needed
        // afterwards.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipPropertiesAsFieldDefinition(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<FieldDefinition>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipPropertiesAsFieldDefinition(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Matches on owner_id rather than id. One owner can have many rows, and each of them is
    // appended to that owner's list.
    _stringBuilder.append("SELECT `id`,`owner_id`,`name`,`data_type`,`entity_type`,`field`,`string_value` FROM `properties` WHERE `owner_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // false: each row is read once and appended, so no copy is requested.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // The key column is found by name. Its fixed position 1 is also read below as the
      // FieldDefinition's owner.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "owner_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfOwnerId = 1;
      final int _cursorIndexOfName = 2;
      final int _cursorIndexOfDataType = 3;
      final int _cursorIndexOfEntityType = 4;
      final int _cursorIndexOfRef = 5;
      final int _cursorIndexOfJsonValue = 6;
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        if (_map.containsKey(_tmpKey)) {
          // The containsKey test and the null test together skip owners that were not requested or
          // whose list is absent.
          final ArrayList<FieldDefinition> _tmpPropertiesCollection = _map.get(_tmpKey);
          if (_tmpPropertiesCollection != null) {
            final FieldDefinition _item_1;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpOwnerId;
            _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpDataType;
            if (_cursor.isNull(_cursorIndexOfDataType)) {
              _tmpDataType = null;
            } else {
              _tmpDataType = _cursor.getString(_cursorIndexOfDataType);
            }
            final String _tmpEntityType;
            if (_cursor.isNull(_cursorIndexOfEntityType)) {
              _tmpEntityType = null;
            } else {
              _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            }
            final String _tmpRef;
            if (_cursor.isNull(_cursorIndexOfRef)) {
              _tmpRef = null;
            } else {
              _tmpRef = _cursor.getString(_cursorIndexOfRef);
            }
            final String _tmpJsonValue;
            if (_cursor.isNull(_cursorIndexOfJsonValue)) {
              _tmpJsonValue = null;
            } else {
              _tmpJsonValue = _cursor.getString(_cursorIndexOfJsonValue);
            }
            // Entries are appended in cursor order, which this query does not fix with ORDER BY.
            _item_1 = new FieldDefinition(_tmpId,_tmpOwnerId,_tmpName,_tmpDataType,_tmpEntityType,_tmpRef,_tmpJsonValue);
            _tmpPropertiesCollection.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Appends users linked through the deal_responsible junction to the lists in the map, keyed by
  // deal_id. findReadingStat passes chat ids, so it finds users whose junction row carries the
  // chat's id. For example, two junction rows for id 42 give its list two profiles.
  private void __fetchRelationshipResponsibleUsersAsUserProfile(
      @NonNull final LongSparseArray<ArrayList<UserProfile>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Query in chunks so no statement exceeds the bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<UserProfile>> _tmpInnerMap = new LongSparseArray<ArrayList<UserProfile>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Each chunk shares the caller's lists, so profiles appended by the recursive call already
        // sit in the caller's map.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipResponsibleUsersAsUserProfile(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<UserProfile>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipResponsibleUsersAsUserProfile(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Joins the junction to users and appends the junction's deal_id as a 19th column, so each
    // user row can be routed to the right list. A user linked to several requested ids appears
    // once per link.
    _stringBuilder.append("SELECT `users`.`id` AS `id`,`users`.`name` AS `name`,`users`.`last_name` AS `last_name`,`users`.`display_name` AS `display_name`,`users`.`nickname` AS `nickname`,`users`.`email` AS `email`,`users`.`phone` AS `phone`,`users`.`sip` AS `sip`,`users`.`avatar_url` AS `avatar_url`,`users`.`avatar_color` AS `avatar_color`,`users`.`avatar_letters` AS `avatar_letters`,`users`.`suspended` AS `suspended`,`users`.`confirmed` AS `confirmed`,`users`.`last_seen` AS `last_seen`,`users`.`company_role` AS `company_role`,`users`.`company_id` AS `company_id`,`users`.`company_name` AS `company_name`,`users`.`department` AS `department`,_junction.`deal_id` FROM `deal_responsible` AS _junction INNER JOIN `users` ON (_junction.`user_id` = `users`.`id`) WHERE _junction.`deal_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    // The cursor layout is fixed, with the users columns at 0 to 17 and the junction's deal_id at
    // 18 as the key. Changing the SELECT means updating these positions.
    try {
      // _junction.deal_id
      final int _itemKeyIndex = 18;
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfName = 1;
      final int _cursorIndexOfLastName = 2;
      final int _cursorIndexOfDisplayName = 3;
      final int _cursorIndexOfNickname = 4;
      final int _cursorIndexOfEmail = 5;
      final int _cursorIndexOfPhone = 6;
      final int _cursorIndexOfSip = 7;
      final int _cursorIndexOfAvatarUrl = 8;
      final int _cursorIndexOfAvatarColor = 9;
      final int _cursorIndexOfAvatarLetters = 10;
      final int _cursorIndexOfSuspended = 11;
      final int _cursorIndexOfConfirmed = 12;
      final int _cursorIndexOfLastSeen = 13;
      final int _cursorIndexOfCompanyRole = 14;
      final int _cursorIndexOfCompanyId = 15;
      final int _cursorIndexOfCompanyName = 16;
      final int _cursorIndexOfDepartment = 17;
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        // No containsKey test is needed: a null from get already means the id was not requested,
        // and the row is skipped.
        final ArrayList<UserProfile> _tmpResponsibleUsersCollection = _map.get(_tmpKey);
        if (_tmpResponsibleUsersCollection != null) {
          final UserProfile _item_1;
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          final String _tmpName;
          if (_cursor.isNull(_cursorIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          }
          final String _tmpLastName;
          if (_cursor.isNull(_cursorIndexOfLastName)) {
            _tmpLastName = null;
          } else {
            _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
          }
          final String _tmpDisplayName;
          if (_cursor.isNull(_cursorIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
          }
          final String _tmpNickname;
          if (_cursor.isNull(_cursorIndexOfNickname)) {
            _tmpNickname = null;
          } else {
            _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
          }
          final String _tmpEmail;
          if (_cursor.isNull(_cursorIndexOfEmail)) {
            _tmpEmail = null;
          } else {
            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
          }
          final String _tmpPhone;
          if (_cursor.isNull(_cursorIndexOfPhone)) {
            _tmpPhone = null;
          } else {
            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
          }
          final String _tmpSip;
          if (_cursor.isNull(_cursorIndexOfSip)) {
            _tmpSip = null;
          } else {
            _tmpSip = _cursor.getString(_cursorIndexOfSip);
          }
          final String _tmpAvatarUrl;
          if (_cursor.isNull(_cursorIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null;
          } else {
            _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
          }
          final String _tmpAvatarColor;
          if (_cursor.isNull(_cursorIndexOfAvatarColor)) {
            _tmpAvatarColor = null;
          } else {
            _tmpAvatarColor = _cursor.getString(_cursorIndexOfAvatarColor);
          }
          final String _tmpAvatarLetters;
          if (_cursor.isNull(_cursorIndexOfAvatarLetters)) {
            _tmpAvatarLetters = null;
          } else {
            _tmpAvatarLetters = _cursor.getString(_cursorIndexOfAvatarLetters);
          }
          final boolean _tmpSuspended;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfSuspended);
          _tmpSuspended = _tmp != 0;
          final boolean _tmpConfirmed;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfConfirmed);
          _tmpConfirmed = _tmp_1 != 0;
          final DateTime _tmpLastSeen;
          final String _tmp_2;
          if (_cursor.isNull(_cursorIndexOfLastSeen)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getString(_cursorIndexOfLastSeen);
          }
          _tmpLastSeen = __converters.parseDateTime(_tmp_2);
          final String _tmpCompanyRole;
          if (_cursor.isNull(_cursorIndexOfCompanyRole)) {
            _tmpCompanyRole = null;
          } else {
            _tmpCompanyRole = _cursor.getString(_cursorIndexOfCompanyRole);
          }
          final Long _tmpCompanyId;
          if (_cursor.isNull(_cursorIndexOfCompanyId)) {
            _tmpCompanyId = null;
          } else {
            _tmpCompanyId = _cursor.getLong(_cursorIndexOfCompanyId);
          }
          final String _tmpCompanyName;
          if (_cursor.isNull(_cursorIndexOfCompanyName)) {
            _tmpCompanyName = null;
          } else {
            _tmpCompanyName = _cursor.getString(_cursorIndexOfCompanyName);
          }
          final String _tmpDepartment;
          if (_cursor.isNull(_cursorIndexOfDepartment)) {
            _tmpDepartment = null;
          } else {
            _tmpDepartment = _cursor.getString(_cursorIndexOfDepartment);
          }
          _item_1 = new UserProfile(_tmpId,_tmpName,_tmpLastName,_tmpDisplayName,_tmpNickname,_tmpEmail,_tmpPhone,_tmpSip,_tmpAvatarUrl,_tmpAvatarColor,_tmpAvatarLetters,_tmpSuspended,_tmpConfirmed,_tmpLastSeen,_tmpCompanyRole,_tmpCompanyId,_tmpCompanyName,_tmpDepartment);
          // Each link adds a separate UserProfile object, even when the same user appears for
          // several ids.
          _tmpResponsibleUsersCollection.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Appends one IdRange per chat_group_tags row to the list of its chat_id. Each entry holds only
  // the chat id and the tag id; nothing from a tags table is loaded here.
  private void __fetchRelationshipChatGroupTagsAsIdRange(
      @NonNull final LongSparseArray<ArrayList<IdRange>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Query in chunks so no statement exceeds the bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<IdRange>> _tmpInnerMap = new LongSparseArray<ArrayList<IdRange>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Chunks share the caller's lists, so no copy back is needed after each recursive call.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipChatGroupTagsAsIdRange(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<IdRange>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipChatGroupTagsAsIdRange(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Two columns: positions 0 and 1 are the chat id and the tag id.
    _stringBuilder.append("SELECT `chat_id`,`tag_id` FROM `chat_group_tags` WHERE `chat_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // The key is located by name, and the same column is then read again at position 0 for the
      // IdRange.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "chat_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfChatId = 0;
      final int _cursorIndexOfTagId = 1;
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        if (_map.containsKey(_tmpKey)) {
          final ArrayList<IdRange> _tmpTagsCollection = _map.get(_tmpKey);
          if (_tmpTagsCollection != null) {
            final IdRange _item_1;
            final long _tmpChatId;
            _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
            final long _tmpTagId;
            _tmpTagId = _cursor.getLong(_cursorIndexOfTagId);
            // Arguments are the chat id, then the tag id, in column order.
            _item_1 = new IdRange(_tmpChatId,_tmpTagId);
            _tmpTagsCollection.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Appends one TypedId per deal_clients row to the list for its deal_id, and findReadingStat keys
  // this by chat id. Each entry carries the deal id, the client id and the type text.
  private void __fetchRelationshipDealClientsAsTypedId(
      @NonNull final LongSparseArray<ArrayList<TypedId>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Query in chunks so no statement exceeds the bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<TypedId>> _tmpInnerMap = new LongSparseArray<ArrayList<TypedId>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Chunking by shared lists: results land in the caller's lists directly, with no putAll.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipDealClientsAsTypedId(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<TypedId>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipDealClientsAsTypedId(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Three columns at positions 0 to 2: deal_id, client_id and type.
    _stringBuilder.append("SELECT `deal_id`,`client_id`,`type` FROM `deal_clients` WHERE `deal_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "deal_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfDealId = 0;
      // Local names differ from the columns: client_id is read as Id and type as Title. The
      // position decides which field receives each value.
      final int _cursorIndexOfId = 1;
      final int _cursorIndexOfTitle = 2;
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        if (_map.containsKey(_tmpKey)) {
          final ArrayList<TypedId> _tmpLeadsCollection = _map.get(_tmpKey);
          if (_tmpLeadsCollection != null) {
            final TypedId _item_1;
            final long _tmpDealId;
            _tmpDealId = _cursor.getLong(_cursorIndexOfDealId);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            // Arguments are the deal id, the client id and the nullable type text, in that order.
            _item_1 = new TypedId(_tmpDealId,_tmpId,_tmpTitle);
            _tmpLeadsCollection.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Appends attaches rows to the list of their message_id. It is called only from the message
  // fetcher, with message ids as keys, and messages without attachments keep an empty list.
  private void __fetchRelationshipAttachesAsFileAttachment(
      @NonNull final LongSparseArray<ArrayList<FileAttachment>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Query in chunks so no statement exceeds the bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<FileAttachment>> _tmpInnerMap = new LongSparseArray<ArrayList<FileAttachment>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Chunks reuse the caller's lists, so attachments appended during the recursive call need
        // no copy back.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipAttachesAsFileAttachment(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<FileAttachment>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipAttachesAsFileAttachment(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Ten columns at positions 0 to 9. message_id sits at 4 and is also found by name as the key.
    _stringBuilder.append("SELECT `id`,`key`,`name`,`file_type`,`message_id`,`user_id`,`size`,`created_at`,`updated_at`,`url` FROM `attaches` WHERE `message_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // Without a message_id column, no row can be routed, and the lists stay empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "message_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfKey = 1;
      final int _cursorIndexOfName = 2;
      final int _cursorIndexOfFileType = 3;
      final int _cursorIndexOfMessageId = 4;
      final int _cursorIndexOfUserId = 5;
      final int _cursorIndexOfSize = 6;
      final int _cursorIndexOfCreatedAt = 7;
      final int _cursorIndexOfUpdatedAt = 8;
      final int _cursorIndexOfUrl = 9;
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        // A null from get means the message was not requested, and the row is skipped.
        final ArrayList<FileAttachment> _tmpAttachesCollection = _map.get(_tmpKey);
        if (_tmpAttachesCollection != null) {
          final FileAttachment _item_1;
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          final String _tmpKey_1;
          if (_cursor.isNull(_cursorIndexOfKey)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _cursor.getString(_cursorIndexOfKey);
          }
          final String _tmpName;
          if (_cursor.isNull(_cursorIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          }
          final String _tmpFileType;
          if (_cursor.isNull(_cursorIndexOfFileType)) {
            _tmpFileType = null;
          } else {
            _tmpFileType = _cursor.getString(_cursorIndexOfFileType);
          }
          final long _tmpMessageId;
          _tmpMessageId = _cursor.getLong(_cursorIndexOfMessageId);
          final long _tmpUserId;
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
          // size is read as a long, so a NULL column would read as 0.
          final long _tmpSize;
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
          final DateTime _tmpCreatedAt;
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfCreatedAt);
          }
          _tmpCreatedAt = __converters.parseDateTime(_tmp);
          final DateTime _tmpUpdatedAt;
          final String _tmp_1;
          if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getString(_cursorIndexOfUpdatedAt);
          }
          _tmpUpdatedAt = __converters.parseDateTime(_tmp_1);
          final String _tmpUrl;
          if (_cursor.isNull(_cursorIndexOfUrl)) {
            _tmpUrl = null;
          } else {
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
          }
          // Both timestamps pass through parseDateTime, so NULL columns become whatever the
          // converter returns for null.
          _item_1 = new FileAttachment(_tmpId,_tmpKey_1,_tmpName,_tmpFileType,_tmpMessageId,_tmpUserId,_tmpSize,_tmpCreatedAt,_tmpUpdatedAt,_tmpUrl);
          _tmpAttachesCollection.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Appends reactions rows to the list of their message_id, each built as an Invitation from the
  // user id, message id, creation time and code. It is called only from the message fetcher.
  private void __fetchRelationshipReactionsAsInvitation(
      @NonNull final LongSparseArray<ArrayList<Invitation>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Query in chunks so no statement exceeds the bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<Invitation>> _tmpInnerMap = new LongSparseArray<ArrayList<Invitation>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // The caller's lists travel into each chunk, so no copy back is needed.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipReactionsAsInvitation(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<Invitation>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipReactionsAsInvitation(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Four columns at positions 0 to 3: user_id, message_id, created_at and code.
    _stringBuilder.append("SELECT `user_id`,`message_id`,`created_at`,`code` FROM `reactions` WHERE `message_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // The key column is message_id. Without it, no reaction can be matched and the lists stay
      // empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "message_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfUserId = 0;
      final int _cursorIndexOfMessageId = 1;
      final int _cursorIndexOfCreatedAt = 2;
      final int _cursorIndexOfCode = 3;
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        // Rows for message ids that were not requested find no list and are skipped.
        final ArrayList<Invitation> _tmpReactionsCollection = _map.get(_tmpKey);
        if (_tmpReactionsCollection != null) {
          final Invitation _item_1;
          final long _tmpUserId;
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
          final long _tmpMessageId;
          _tmpMessageId = _cursor.getLong(_cursorIndexOfMessageId);
          final DateTime _tmpCreatedAt;
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfCreatedAt);
          }
          _tmpCreatedAt = __converters.parseDateTime(_tmp);
          final String _tmpCode;
          if (_cursor.isNull(_cursorIndexOfCode)) {
            _tmpCode = null;
          } else {
            _tmpCode = _cursor.getString(_cursorIndexOfCode);
          }
          // Arguments follow the SELECT order: user id, message id, the parsed creation time, then
          // the nullable code.
          _item_1 = new Invitation(_tmpUserId,_tmpMessageId,_tmpCreatedAt,_tmpCode);
          _tmpReactionsCollection.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
