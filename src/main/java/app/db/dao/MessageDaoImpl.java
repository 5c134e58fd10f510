/*
 * Reads and writes rows of the messages table through Room for DownloadDao and builds
 * MessageContext objects from four tables. Writes go through a 29-column insertion adapter,
 * deletion and update adapters keyed on id and uuid, and four single-column shared statements, and
 * each write is wrapped in a transaction inside CoroutinesRoom.execute. findTask and findTasks
 * seed a LongSparseArray with the wanted ids and hand it to the message relation fetch. That fetch
 * reads the message rows once to gather user ids and message ids, fills profiles, attaches and
 * reactions through three helper fetches, then rereads the same cursor to build each context.
 * Other reads pull single columns or chain ids straight from a cursor.
 */
package app.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chat.model.MessageContext;
import app.chats.converter.Converters;
import app.chats.entity.FileAttachment;
import app.chats.entity.Invitation;
import app.chats.entity.Message2;
import app.chats.entity.Session;
import app.chats.entity.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import org.joda.time.DateTime;

/**
 * Room-backed implementation of DownloadDao over messages. A message is read as a MessageContext
 * with its sender, attaches and reactions, loaded by the same relation code as ChatDaoImpl; its
 * place in the chain (next and previous message ids) is read as a Session.
 */
public final class MessageDaoImpl extends DownloadDao {
    /**
     * The database that every adapter, shared statement and query runs on; each write and each
     * relation read opens and ends its transaction on it.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<Message2> __insertionAdapterOfMessage2;
    private final EntityDeletionOrUpdateAdapter<Message2> __deletionAdapterOfMessage2;
    private final EntityDeletionOrUpdateAdapter<Message2> __updateAdapterOfMessage2;
    /**
     * Shared statements are compiled once and handed out by acquire. Each method returns its
     * statement with release in finally, so the next call can reuse it even after a failed update.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateProgress;
    private final SharedSQLiteStatement __preparedStmtOfUpdateTotal;
    private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;
    private final SharedSQLiteStatement __preparedStmtOfDeleteById;
    /**
     * One converter instance serves every DateTime column, both when binding through
     * formatDateTime and when reading through parseDateTime, so stored text and parsed dates stay
     * in the same format.
     */
    private final Converters __converters = new Converters();

    /**
     * Only builds the adapters and statements; no SQL runs until a DAO method uses them.
     */
    public MessageDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMessage2 = new EntityInsertionAdapter<Message2>(__db) {
            @Override
            public String createQuery() {
                // OR IGNORE leaves a row whose key already exists untouched and reports -1 as its
                // id, which is how insertIfAbsent and deleteMissing tell skipped rows apart.
                return "INSERT OR IGNORE INTO `messages` (`id`,`uuid`,`chat_id`,`is_important`,`is_reading`,`is_read`,`is_lightning`,`is_shared`,`token`,`content`,`created_at`,`edited_at`,`kind`,`images_count`,`files_count`,`reactions_count`,`user_id`,`linked_id`,`thread_id`,`parent_message_id`,`next_message_id`,`prev_message_id`,`link_preview_title`,`link_preview_description`,`link_preview_imageUrl`,`link_preview_domain`,`link_preview_originalLink`,`link_preview_url`,`link_preview_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Message2 message) {
                // Placeholders are filled in the order of the column list, from id at position 1
                // to link_preview_type at position 29; adding or moving a column means changing
                // both the query and this bind.
                statement.bindLong(1, message.getId());
                // uuid here and content at position 10 have no null branch, so the message must
                // carry non-null values for both; the other text columns check for null first.
                statement.bindString(2, message.getUuid());
                statement.bindLong(3, message.getChatId());
                // Booleans are stored as 1 or 0; the read path turns any non-zero value back into
                // true.
                statement.bindLong(4, message.isImportant() ? 1L : 0L);
                statement.bindLong(5, message.isReading() ? 1L : 0L);
                statement.bindLong(6, message.isRead() ? 1L : 0L);
                statement.bindLong(7, message.isLightning() ? 1L : 0L);
                statement.bindLong(8, message.isShared() ? 1L : 0L);
                if (message.getToken() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, message.getToken());
                }
                statement.bindString(10, message.getContent());
                // A null result from formatDateTime is stored as SQL NULL rather than as text, and
                // the read path turns NULL back into a null string for parseDateTime.
                final String _tmp11 = __converters.formatDateTime(message.getCreatedAt());
                if (_tmp11 == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, _tmp11);
                }
                final String _tmp12 = __converters.formatDateTime(message.getEditedAt());
                if (_tmp12 == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, _tmp12);
                }
                statement.bindLong(13, message.getKind());
                statement.bindLong(14, message.getImagesCount());
                statement.bindLong(15, message.getFilesCount());
                statement.bindLong(16, message.getReactionsCount());
                statement.bindLong(17, message.getUserId());
                // linked_id, thread_id and parent_message_id are nullable Longs and become NULL
                // when absent, while the next and previous ids at positions 21 and 22 are plain
                // longs and always get a number.
                if (message.getLinkedId() == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindLong(18, message.getLinkedId());
                }
                if (message.getThreadId() == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindLong(19, message.getThreadId());
                }
                if (message.getParentMessageId() == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindLong(20, message.getParentMessageId());
                }
                // These two chain ids are the columns that updateProgress and updateTotal later
                // rewrite one at a time.
                statement.bindLong(21, message.getNextMessageId());
                statement.bindLong(22, message.getPrevMessageId());
                if (message.getLinkPreviewTitle() == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindString(23, message.getLinkPreviewTitle());
                }
                if (message.getLinkPreviewDescription() == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindString(24, message.getLinkPreviewDescription());
                }
                if (message.getLinkPreviewImageUrl() == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindString(25, message.getLinkPreviewImageUrl());
                }
                if (message.getLinkPreviewDomain() == null) {
                    statement.bindNull(26);
                } else {
                    statement.bindString(26, message.getLinkPreviewDomain());
                }
                if (message.getLinkPreviewOriginalLink() == null) {
                    statement.bindNull(27);
                } else {
                    statement.bindString(27, message.getLinkPreviewOriginalLink());
                }
                if (message.getLinkPreviewUrl() == null) {
                    statement.bindNull(28);
                } else {
                    statement.bindString(28, message.getLinkPreviewUrl());
                }
                if (message.getLinkPreviewType() == null) {
                    statement.bindNull(29);
                } else {
                    statement.bindString(29, message.getLinkPreviewType());
                }
            }
        };
        this.__deletionAdapterOfMessage2 = new EntityDeletionOrUpdateAdapter<Message2>(__db) {
            @Override
            public String createQuery() {
                // A row is removed only when both id and uuid match, so a message with the right
                // id but a different uuid stays in place.
                return "DELETE FROM `messages` WHERE `id` = ? AND `uuid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Message2 message) {
                statement.bindLong(1, message.getId());
                statement.bindString(2, message.getUuid());
            }
        };
        this.__updateAdapterOfMessage2 = new EntityDeletionOrUpdateAdapter<Message2>(__db) {
            @Override
            public String createQuery() {
                // With OR REPLACE, if the new values clash with another row's unique key, that
                // other row is deleted instead of the update failing. The SET key equals the WHERE
                // key, so a matched row keeps its id and uuid.
                return "UPDATE OR REPLACE `messages` SET `id` = ?,`uuid` = ?,`chat_id` = ?,`is_important` = ?,`is_reading` = ?,`is_read` = ?,`is_lightning` = ?,`is_shared` = ?,`token` = ?,`content` = ?,`created_at` = ?,`edited_at` = ?,`kind` = ?,`images_count` = ?,`files_count` = ?,`reactions_count` = ?,`user_id` = ?,`linked_id` = ?,`thread_id` = ?,`parent_message_id` = ?,`next_message_id` = ?,`prev_message_id` = ?,`link_preview_title` = ?,`link_preview_description` = ?,`link_preview_imageUrl` = ?,`link_preview_domain` = ?,`link_preview_originalLink` = ?,`link_preview_url` = ?,`link_preview_type` = ? WHERE `id` = ? AND `uuid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Message2 message) {
                // Positions 1 to 29 mirror the insertion bind exactly, so a column change has to
                // be made in both bind methods and both queries.
                statement.bindLong(1, message.getId());
                statement.bindString(2, message.getUuid());
                statement.bindLong(3, message.getChatId());
                statement.bindLong(4, message.isImportant() ? 1L : 0L);
                statement.bindLong(5, message.isReading() ? 1L : 0L);
                statement.bindLong(6, message.isRead() ? 1L : 0L);
                statement.bindLong(7, message.isLightning() ? 1L : 0L);
                statement.bindLong(8, message.isShared() ? 1L : 0L);
                if (message.getToken() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, message.getToken());
                }
                statement.bindString(10, message.getContent());
                final String _tmp11 = __converters.formatDateTime(message.getCreatedAt());
                if (_tmp11 == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, _tmp11);
                }
                final String _tmp12 = __converters.formatDateTime(message.getEditedAt());
                if (_tmp12 == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, _tmp12);
                }
                statement.bindLong(13, message.getKind());
                statement.bindLong(14, message.getImagesCount());
                statement.bindLong(15, message.getFilesCount());
                statement.bindLong(16, message.getReactionsCount());
                statement.bindLong(17, message.getUserId());
                if (message.getLinkedId() == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindLong(18, message.getLinkedId());
                }
                if (message.getThreadId() == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindLong(19, message.getThreadId());
                }
                if (message.getParentMessageId() == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindLong(20, message.getParentMessageId());
                }
                statement.bindLong(21, message.getNextMessageId());
                statement.bindLong(22, message.getPrevMessageId());
                if (message.getLinkPreviewTitle() == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindString(23, message.getLinkPreviewTitle());
                }
                if (message.getLinkPreviewDescription() == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindString(24, message.getLinkPreviewDescription());
                }
                if (message.getLinkPreviewImageUrl() == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindString(25, message.getLinkPreviewImageUrl());
                }
                if (message.getLinkPreviewDomain() == null) {
                    statement.bindNull(26);
                } else {
                    statement.bindString(26, message.getLinkPreviewDomain());
                }
                if (message.getLinkPreviewOriginalLink() == null) {
                    statement.bindNull(27);
                } else {
                    statement.bindString(27, message.getLinkPreviewOriginalLink());
                }
                if (message.getLinkPreviewUrl() == null) {
                    statement.bindNull(28);
                } else {
                    statement.bindString(28, message.getLinkPreviewUrl());
                }
                if (message.getLinkPreviewType() == null) {
                    statement.bindNull(29);
                } else {
                    statement.bindString(29, message.getLinkPreviewType());
                }
                // Positions 30 and 31 fill the WHERE clause with the same id and uuid as positions
                // 1 and 2.
                statement.bindLong(30, message.getId());
                statement.bindString(31, message.getUuid());
            }
        };
        this.__preparedStmtOfUpdateProgress = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Rewrites only next_message_id of one row: the first parameter is the new value
                // and the second picks the row by id.
                return "UPDATE messages SET next_message_id = ? WHERE id = ?";
            }
        };
        this.__preparedStmtOfUpdateTotal = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Rewrites only prev_message_id of one row, in the same parameter order as the
                // next_message_id statement.
                return "UPDATE messages SET prev_message_id = ? WHERE id = ?";
            }
        };
        this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Rewrites only the token column of one row; binding NULL as the first parameter
                // clears it.
                return "UPDATE messages SET token = ? WHERE id = ?";
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Matches on id alone, unlike the deletion adapter, so every row with this id is
                // removed whatever its uuid.
                return "DELETE FROM messages WHERE id = ?";
            }
        };
    }

    // This DAO needs no type converters from the database.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Inserts one row and returns its rowid, or -1 when OR IGNORE skipped it because the key
     * already exists.
     */
    @Override
    protected Object insertGetId(final Message2 message, Continuation<? super Long> continuation) {
        // The insert and its rowid read run in one explicit transaction; an exception skips
        // setTransactionSuccessful and endTransaction rolls the insert back.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                MessageDaoImpl.this.__db.beginTransaction();
                try {
                    final long id = MessageDaoImpl.this.__insertionAdapterOfMessage2.insertAndReturnId(message);
                    MessageDaoImpl.this.__db.setTransactionSuccessful();
                    return id;
                } finally {
                    MessageDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Inserts all rows in one transaction. Each entry of the result is a rowid, or -1 for a
     * skipped duplicate key, in list order.
     */
    @Override
    protected Object insertAllGetIds(final List<? extends Message2> list, Continuation<? super List<Long>> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                MessageDaoImpl.this.__db.beginTransaction();
                try {
                    // With OR IGNORE, a list [a, b] where b's key already exists yields [rowid of
                    // a, -1], and a is still committed because a skipped row raises no error.
                    final List<Long> ids = MessageDaoImpl.this.__insertionAdapterOfMessage2.insertAndReturnIdsList(list);
                    MessageDaoImpl.this.__db.setTransactionSuccessful();
                    return ids;
                } finally {
                    MessageDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    protected Object insertAllRaw(final List<? extends Message2> list, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                MessageDaoImpl.this.__db.beginTransaction();
                try {
                    MessageDaoImpl.this.__deletionAdapterOfMessage2.handleMultiple(list);
                    MessageDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    MessageDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    protected Object deleteAllRaw(final List<? extends Message2> list, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                MessageDaoImpl.this.__db.beginTransaction();
                try {
                    MessageDaoImpl.this.__updateAdapterOfMessage2.handleMultiple(list);
                    MessageDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    MessageDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Updates the row that matches the key. If no row has that key, nothing changes.
     */
    @Override
    protected Object delete(final Message2 message, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                MessageDaoImpl.this.__db.beginTransaction();
                try {
                    // handle returns the number of rows changed, which this method drops, so
                    // callers cannot tell whether a row matched.
                    MessageDaoImpl.this.__updateAdapterOfMessage2.handle(message);
                    MessageDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    MessageDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * withTransaction suspends until the inherited body finishes; an exception thrown there rolls
     * back every write it made.
     */
    @Override
    public Object insertIfAbsent(final Message2 message, Continuation<? super Unit> continuation) {
        // runs the inherited implementation inside a single transaction
        return RoomDatabaseKt.withTransaction(this.__db, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> transactionContinuation) {
                return MessageDaoImpl.super.insertIfAbsent(message, transactionContinuation);
            }
        }, continuation);
    }

    /**
     * super calls the DownloadDao implementation with the transaction's continuation, so all its
     * writes commit together or not at all.
     */
    @Override
    public Object deleteMissing(final List<? extends Message2> list, Continuation<? super Unit> continuation) {
        // runs the inherited implementation inside a single transaction
        return RoomDatabaseKt.withTransaction(this.__db, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> transactionContinuation) {
                return MessageDaoImpl.super.deleteMissing(list, transactionContinuation);
            }
        }, continuation);
    }

    /**
     * Loads the messages with these ids with their relations, in the order of ids; ids with no
     * row are left out, and an empty list gives an empty list.
     */
    @Override
    public Object findTasks(final List<Long> ids, Continuation<? super List<MessageContext>> continuation) {
        // The signal lets a cancelled coroutine abort the query that is running.
        CancellationSignal signal = DBUtil.createCancellationSignal();
        // Runs in a transaction so the message read and its three relation reads see the same
        // database state.
        return CoroutinesRoom.execute(this.__db, true, signal, new Callable<List<MessageContext>>() {
            @Override
            public List<MessageContext> call() throws Exception {
                MessageDaoImpl.this.__db.beginTransaction();
                try {
                    LongSparseArray<MessageContext> map = new LongSparseArray<MessageContext>();
                    // Each requested id starts as a key with a null value, and the fetch replaces
                    // the value for ids it finds; a repeated id becomes a single key.
                    for (Long id : ids) {
                        map.put(id, null);
                    }
                    __fetchRelationshipMessagesAsMessageContext(map);
                    // Walks ids again rather than the map, so the result keeps the caller's order
                    // and repeats: ids [5, 5, 9] with no row for 9 give [context 5, context 5].
                    List<MessageContext> result = new ArrayList<MessageContext>(ids.size());
                    for (Long id : ids) {
                        MessageContext item = map.get(id);
                        if (item != null) {
                            result.add(item);
                        }
                    }
                    MessageDaoImpl.this.__db.setTransactionSuccessful();
                    return result;
                } finally {
                    MessageDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Loads one message with its relations, or null when no row has this id.
     */
    @Override
    public Object findTask(final long id, Continuation<? super MessageContext> continuation) {
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, true, signal, new Callable<MessageContext>() {
            @Override
            public MessageContext call() throws Exception {
                MessageDaoImpl.this.__db.beginTransaction();
                try {
                    LongSparseArray<MessageContext> map = new LongSparseArray<MessageContext>();
                    // A single-key map; when no message row has this id the value stays null, and
                    // map.get returns that null as the result.
                    map.put(id, null);
                    __fetchRelationshipMessagesAsMessageContext(map);
                    MessageDaoImpl.this.__db.setTransactionSuccessful();
                    return map.get(id);
                } finally {
                    MessageDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Returns the text of the message, or null when no row has this id.
     */
    @Override
    public Object findTaskTitle(final long id, Continuation<? super String> continuation) {
        // The query is acquired and bound before execute and released in the callable's finally
        // after its one use.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT content FROM messages WHERE id = ?", 1);
        query.bindLong(1, id);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        // false: a single SELECT needs no transaction.
        return CoroutinesRoom.execute(this.__db, false, signal, new Callable<String>() {
            @Override
            public String call() throws Exception {
                Cursor cursor = DBUtil.query(MessageDaoImpl.this.__db, query, false, null);
                try {
                    // A missing row and a row whose content is NULL both give null, so the result
                    // does not tell them apart.
                    return cursor.moveToFirst() ? cursor.isNull(0) ? null : cursor.getString(0) : null;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * Tells whether the message with this id is stored as read.
     */
    @Override
    public Object isTaskDone(final long id, Continuation<? super Boolean> continuation) {
        // EXISTS yields one row holding 0 or 1, so a missing id and a stored is_read of 0 both
        // give false.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT * FROM messages WHERE id = ? AND is_read = 1)", 1);
        query.bindLong(1, id);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, signal, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Cursor cursor = DBUtil.query(MessageDaoImpl.this.__db, query, false, null);
                try {
                    return cursor.moveToFirst() ? cursor.getInt(0) != 0 : false;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * Reads the chain ids of one message, or null when no row has this id.
     */
    @Override
    public Object findTaskEntity(final long id, Continuation<? super Session> continuation) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT id, uuid, next_message_id, prev_message_id FROM messages WHERE id = ?", 1);
        query.bindLong(1, id);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, signal, new Callable<Session>() {
            @Override
            public Session call() throws Exception {
                Cursor cursor = DBUtil.query(MessageDaoImpl.this.__db, query, false, null);
                try {
                    // Columns are read by position, so the SELECT order id, uuid, next_message_id,
                    // prev_message_id must match the order of the Session constructor arguments.
                    return cursor.moveToFirst() ? new Session(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3)) : null;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * Reads the chain ids of the messages with these ids; ids with no row are left out.
     */
    @Override
    public Object findTaskEntities(final List<Long> keys, Continuation<? super List<Session>> continuation) {
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("SELECT id, uuid, next_message_id, prev_message_id FROM messages WHERE id IN (");
        // size sets both the number of placeholders and the number of slots acquire reserves; two
        // keys give IN (?,?) with two slots.
        final int size = keys.size();
        StringUtil.appendPlaceholders(builder, size);
        builder.append(")");
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), size);
        int i = 1;
        for (Long l : keys) {
            // A null key is bound as NULL and matches no row.
            if (l == null) {
                query.bindNull(i);
            } else {
                query.bindLong(i, l.longValue());
            }
            i++;
        }
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, signal, new Callable<List<Session>>() {
            @Override
            public List<Session> call() throws Exception {
                Cursor cursor = DBUtil.query(MessageDaoImpl.this.__db, query, false, null);
                try {
                    // Rows come back in the database's order, not the order of keys, and a key
                    // listed twice still yields its row once, because IN tests membership.
                    List<Session> result = new ArrayList<Session>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        result.add(new Session(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3)));
                    }
                    return result;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * Links the message with this id to the one after it (next_message_id).
     */
    @Override
    public Object updateProgress(final long id, final long location, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement is acquired and bound before the transaction opens: location goes
                // into next_message_id and id picks the row.
                SupportSQLiteStatement statement = MessageDaoImpl.this.__preparedStmtOfUpdateProgress.acquire();
                statement.bindLong(1, location);
                statement.bindLong(2, id);
                MessageDaoImpl.this.__db.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    MessageDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    MessageDaoImpl.this.__db.endTransaction();
                    // Released after endTransaction, so the shared statement goes back even when
                    // the update throws.
                    MessageDaoImpl.this.__preparedStmtOfUpdateProgress.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Links the message with this id to the one before it (prev_message_id).
     */
    @Override
    public Object updateTotal(final long id, final long queueInt, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // queueInt goes into prev_message_id and id picks the row.
                SupportSQLiteStatement statement = MessageDaoImpl.this.__preparedStmtOfUpdateTotal.acquire();
                statement.bindLong(1, queueInt);
                statement.bindLong(2, id);
                MessageDaoImpl.this.__db.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    MessageDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    MessageDaoImpl.this.__db.endTransaction();
                    MessageDaoImpl.this.__preparedStmtOfUpdateTotal.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Stores the share token of the message with this id.
     */
    @Override
    public Object updateStatus(final long id, final String category, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement statement = MessageDaoImpl.this.__preparedStmtOfUpdateStatus.acquire();
                // A null category clears the token column instead of being skipped.
                if (category == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, category);
                }
                statement.bindLong(2, id);
                MessageDaoImpl.this.__db.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    MessageDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    MessageDaoImpl.this.__db.endTransaction();
                    MessageDaoImpl.this.__preparedStmtOfUpdateStatus.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Deletes the message with this id; an id with no row deletes nothing.
     */
    @Override
    public Object deleteById(final long id, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement statement = MessageDaoImpl.this.__preparedStmtOfDeleteById.acquire();
                statement.bindLong(1, id);
                MessageDaoImpl.this.__db.beginTransaction();
                try {
                    // executeUpdateDelete returns the number of rows removed, which is dropped, so
                    // an id with no row ends the same way as a successful delete.
                    statement.executeUpdateDelete();
                    MessageDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    MessageDaoImpl.this.__db.endTransaction();
                    MessageDaoImpl.this.__preparedStmtOfDeleteById.release(statement);
                }
            }
        }, continuation);
    }

    // Fills each message id key with a message context: the message row, the user named by its
    // user_id, its attaches, and its reactions. Keys with no message row stay null.
    private void __fetchRelationshipMessagesAsMessageContext(
            @NonNull final LongSparseArray<MessageContext> _map) {
        // An empty map means nothing was asked for, and returning early also avoids building a
        // query with an empty IN list.
        if (_map.isEmpty()) {
            return;
        }
        // Query in chunks so no statement exceeds the bind parameter limit
        if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
            // With RoomDatabase.MAX_BIND_PARAMETER_CNT at 999, 2500 keys run as chunks of 999, 999
            // and 502, and each chunk goes through the direct query path below without further
            // recursion.
            LongSparseArray<MessageContext> _tmpInnerMap = new LongSparseArray<MessageContext>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                // putAll below only rewrites keys already in _map, so its size and key positions
                // stay fixed and keyAt stays valid while the loop runs.
                _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
                _mapIndex++;
                _tmpIndex++;
                if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
                    __fetchRelationshipMessagesAsMessageContext(_tmpInnerMap);
                    // The inner call replaces placeholders only in its own map, so the loaded
                    // message contexts are copied back into the caller's map here.
                    _map.putAll(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray<MessageContext>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
                    _tmpIndex = 0;
                }
            }
            // Flushes the last partial chunk; without it the trailing 502 keys of that example
            // would never be loaded.
            if (_tmpIndex > 0) {
                __fetchRelationshipMessagesAsMessageContext(_tmpInnerMap);
                _map.putAll(_tmpInnerMap);
            }
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `id`,`uuid`,`chat_id`,`is_important`,`is_reading`,`is_read`,`is_lightning`,`is_shared`,`token`,`content`,`created_at`,`edited_at`,`kind`,`images_count`,`files_count`,`reactions_count`,`user_id`,`linked_id`,`thread_id`,`parent_message_id`,`next_message_id`,`prev_message_id`,`link_preview_title`,`link_preview_description`,`link_preview_imageUrl`,`link_preview_domain`,`link_preview_originalLink`,`link_preview_url`,`link_preview_type` FROM `messages` WHERE `id` IN (");
        final int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // One bind slot per key, because the query has no other parameters.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (int i = 0; i < _map.size(); i++) {
            final long _item = _map.keyAt(i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        // This cursor is read in two passes, so it stays open until both are done and is closed in
        // finally.
        final Cursor _cursor = DBUtil.query(__db, _stmt, true, null);
        try {
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
            // When the id column cannot be found, every key keeps its null placeholder.
            if (_itemKeyIndex == -1) {
                return;
            }
            // These indexes are fixed positions in the 29-column SELECT list above and must follow
            // any change to it.
            final int _cursorIndexOfId = 0;
            final int _cursorIndexOfUuid = 1;
            final int _cursorIndexOfChatId = 2;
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
            // Gathered in the first pass: user ids map to profiles, while message ids map to lists
            // of attaches and lists of reactions.
            final LongSparseArray<UserProfile> _collectionOwner = new LongSparseArray<UserProfile>();
            final LongSparseArray<ArrayList<FileAttachment>> _collectionAttaches = new LongSparseArray<ArrayList<FileAttachment>>();
            final LongSparseArray<ArrayList<Invitation>> _collectionReactions = new LongSparseArray<ArrayList<Invitation>>();
            while (_cursor.moveToNext()) {
                // Owners are keyed by the message's user_id, while attaches and reactions are keyed
                // by the message id.
                final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfOwnerId);
                // Messages by the same user share one key, so each user is fetched once however
                // many messages name them.
                _collectionOwner.put(_tmpKey_3, null);
                final long _tmpKey_4 = _cursor.getLong(_cursorIndexOfId);
                ArrayList<FileAttachment> _tmpAttachesCollection = _collectionAttaches.get(_tmpKey_4);
                // A list is created once per message id and shared by any rows with that id, so
                // the child fetch appends into the same list that the context is later built with.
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
            // This rewind is required for the same reason. The building loop below starts with
            // moveToNext, so skipping it would leave every message key with its null placeholder.
            _cursor.moveToPosition(-1);
            // Owners are loaded through the plain profile fetch, so they carry no properties.
            __fetchRelationshipUsersAsUserProfile(_collectionOwner);
            // Attaches and reactions are appended in place into the lists created in the first
            // pass; all three fetches run before the second pass because that pass reads their
            // results.
            __fetchRelationshipAttachesAsFileAttachment(_collectionAttaches);
            __fetchRelationshipReactionsAsInvitation(_collectionReactions);
            while (_cursor.moveToNext()) {
                // Rows with a NULL id are skipped, and ids that were not asked for are ignored.
                if (!_cursor.isNull(_itemKeyIndex)) {
                    final long _tmpKey;
                    _tmpKey = _cursor.getLong(_itemKeyIndex);
                    // If several rows share an id, each builds a context and the last one read
                    // stays in _map.
                    if (_map.containsKey(_tmpKey)) {
                        final Message2 _item_1;
                        // The message is null only when all 29 selected columns are NULL. Its
                        // owner, attaches and reactions are still looked up from the row.
                        if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfUuid) && _cursor.isNull(_cursorIndexOfChatId) && _cursor.isNull(_cursorIndexOfImportant) && _cursor.isNull(_cursorIndexOfReading) && _cursor.isNull(_cursorIndexOfRead) && _cursor.isNull(_cursorIndexOfLightning) && _cursor.isNull(_cursorIndexOfPersonal) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfText) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfKind) && _cursor.isNull(_cursorIndexOfImagesCount) && _cursor.isNull(_cursorIndexOfFilesCount) && _cursor.isNull(_cursorIndexOfReactionsCount) && _cursor.isNull(_cursorIndexOfOwnerId) && _cursor.isNull(_cursorIndexOfDocumentId) && _cursor.isNull(_cursorIndexOfThreadId) && _cursor.isNull(_cursorIndexOfParentMessageId) && _cursor.isNull(_cursorIndexOfNextId) && _cursor.isNull(_cursorIndexOfNextId_1) && _cursor.isNull(_cursorIndexOfLinkPreviewTitle) && _cursor.isNull(_cursorIndexOfLinkPreviewDescription) && _cursor.isNull(_cursorIndexOfLinkPreviewImageUrl) && _cursor.isNull(_cursorIndexOfLinkPreviewDomain) && _cursor.isNull(_cursorIndexOfLinkPreviewOriginalLink) && _cursor.isNull(_cursorIndexOfLinkPreviewUrl) && _cursor.isNull(_cursorIndexOfLinkPreviewType)) {
                            _item_1 = null;
                        } else {
                            final long _tmpId;
                            // Read as a plain long, because this column was already checked to be
                            // non-NULL as the key column.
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
                            // Stored as 1 or 0 by the adapters; any non-zero value reads as true.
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
                            // A NULL created_at reaches parseDateTime as null, and whatever it
                            // returns is passed to the message unchanged.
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
                            _tmpKind = _cursor.getInt(_cursorIndexOfKind);
                            final int _tmpImagesCount;
                            _tmpImagesCount = _cursor.getInt(_cursorIndexOfImagesCount);
                            final int _tmpFilesCount;
                            _tmpFilesCount = _cursor.getInt(_cursorIndexOfFilesCount);
                            final int _tmpReactionsCount;
                            _tmpReactionsCount = _cursor.getInt(_cursorIndexOfReactionsCount);
                            final long _tmpOwnerId;
                            _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
                            // _tmpDocumentId holds linked_id, and the nullable Long keeps a NULL
                            // column distinct from 0.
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
                            final long _tmpNextId;
                            // _tmpNextId holds next_message_id and _tmpNextId_1 holds
                            // prev_message_id, following the select order.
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
                            // Arguments follow the select order, which is also the order of the
                            // insert bind.
                            _item_1 = new Message2(_tmpId,_tmpUuid,_tmpChatId,_tmpImportant,_tmpReading,_tmpRead,_tmpLightning,_tmpPersonal,_tmpToken,_tmpText,_tmpCreatedDate,_tmpUpdatedDate,_tmpKind,_tmpImagesCount,_tmpFilesCount,_tmpReactionsCount,_tmpOwnerId,_tmpDocumentId,_tmpThreadId,_tmpParentMessageId,_tmpNextId,_tmpNextId_1,_tmpLinkPreviewTitle,_tmpLinkPreviewDescription,_tmpLinkPreviewImageUrl,_tmpLinkPreviewDomain,_tmpLinkPreviewOriginalLink,_tmpLinkPreviewUrl,_tmpLinkPreviewType);
                        }
                        final Message2 _tmpLastMessage;
                        _tmpLastMessage = _item_1;
                        final UserProfile _tmpOwner;
                        // This is null when no user row has this message's user_id.
                        _tmpOwner = _collectionOwner.get(_cursor.getLong(_cursorIndexOfOwnerId));
                        ArrayList<FileAttachment> _tmpAttaches_1;
                        // Attaches and reactions are looked up by the row's id, the same key under
                        // which the first pass created their lists.
                        final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
                        _tmpAttaches_1 = _collectionAttaches.get(_tmpKey_1);
                        // Falls back to an empty list if the message id was never put, so the
                        // context never holds a null list.
                        if (_tmpAttaches_1 == null) {
                            _tmpAttaches_1 = new ArrayList<app.chats.entity.FileAttachment>();
                        }
                        ArrayList<Invitation> _tmpReactions_1;
                        final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfId);
                        _tmpReactions_1 = _collectionReactions.get(_tmpKey_2);
                        if (_tmpReactions_1 == null) {
                            _tmpReactions_1 = new ArrayList<app.chats.entity.Invitation>();
                        }
                        // Built from the message, its owner and both lists, which the child
                        // fetches have already filled.
                        final MessageContext _item_2 = new MessageContext(_tmpLastMessage,_tmpOwner,_tmpAttaches_1,_tmpReactions_1);
                        // Replaces the null placeholder for this id; requested ids with no row
                        // keep null.
                        _map.put(_tmpKey, _item_2);
                    }
                }
            }
        } finally {
            // Closing in finally also covers the early return taken when the key column is
            // missing.
            _cursor.close();
        }
    }

    // Fills each key with the user whose id equals it, and keys with no user row stay null. Unlike
    // the context variant, a matching row always yields a profile, because there is no all-NULL
    // check here.
    private void __fetchRelationshipUsersAsUserProfile(
            @NonNull final LongSparseArray<UserProfile> _map) {
        // An empty map asks for nothing, and returning early avoids a query with an empty IN list.
        if (_map.isEmpty()) {
            return;
        }
        // Query in chunks so no statement exceeds the bind parameter limit
        if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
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
                    // The inner call replaces placeholders only in its own map, so the loaded
                    // profiles are copied back into the caller's map here.
                    _map.putAll(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray<UserProfile>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
                    _tmpIndex = 0;
                }
            }
            // Flushes the last partial chunk and copies its profiles back, just as the full chunks
            // are copied back.
            if (_tmpIndex > 0) {
                __fetchRelationshipUsersAsUserProfile(_tmpInnerMap);
                _map.putAll(_tmpInnerMap);
            }
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `id`,`name`,`last_name`,`display_name`,`nickname`,`email`,`phone`,`sip`,`avatar_url`,`avatar_color`,`avatar_letters`,`suspended`,`confirmed`,`last_seen`,`company_role`,`company_id`,`company_name`,`department` FROM `users` WHERE `id` IN (");
        final int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // One bind slot per user id, with no other parameters.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (int i = 0; i < _map.size(); i++) {
            final long _item = _map.keyAt(i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        // The profiles are read in a single pass, so no rewind follows.
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
            // When the id column cannot be found, every user key keeps its null placeholder.
            if (_itemKeyIndex == -1) {
                return;
            }
            // These indexes are fixed positions in the SELECT list above and must follow any change
            // to it.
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
                if (!_cursor.isNull(_itemKeyIndex)) {
                    final long _tmpKey;
                    _tmpKey = _cursor.getLong(_itemKeyIndex);
                    // A matching row replaces the null placeholder. If several rows share an id,
                    // the last one read wins.
                    if (_map.containsKey(_tmpKey)) {
                        final UserProfile _item_1;
                        final long _tmpId;
                        // The id comes from the same column as the key, so each profile's id
                        // equals the key it is stored under.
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
                        // suspended and confirmed are stored as 1 or 0; any non-zero value reads
                        // as true.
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
                        // last_seen goes through the shared converter, so a NULL column reaches
                        // parseDateTime as null.
                        _tmpLastSeen = __converters.parseDateTime(_tmp_2);
                        final String _tmpCompanyRole;
                        if (_cursor.isNull(_cursorIndexOfCompanyRole)) {
                            _tmpCompanyRole = null;
                        } else {
                            _tmpCompanyRole = _cursor.getString(_cursorIndexOfCompanyRole);
                        }
                        final Long _tmpCompanyId;
                        // company_id is a nullable Long, so a NULL column stays null rather than
                        // becoming 0.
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
                        // Arguments follow the select order, from id through department.
                        _item_1 = new UserProfile(_tmpId,_tmpName,_tmpLastName,_tmpDisplayName,_tmpNickname,_tmpEmail,_tmpPhone,_tmpSip,_tmpAvatarUrl,_tmpAvatarColor,_tmpAvatarLetters,_tmpSuspended,_tmpConfirmed,_tmpLastSeen,_tmpCompanyRole,_tmpCompanyId,_tmpCompanyName,_tmpDepartment);
                        _map.put(_tmpKey, _item_1);
                    }
                }
            }
        } finally {
            _cursor.close();
        }
    }

    // Appends each attaches row to the list of its message_id, and a message with no attaches keeps
    // its empty list. user_id and size are read as plain longs, and both dates go through the
    // shared converter.
    private void __fetchRelationshipAttachesAsFileAttachment(
            @NonNull final LongSparseArray<ArrayList<FileAttachment>> _map) {
        // An empty map asks for nothing; the message fetch only calls this after its first pass
        // created a list for each message read.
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
                // The chunk shares the caller's list instances, so the attaches added by the inner
                // call land directly in the outer map's lists.
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
                    __fetchRelationshipAttachesAsFileAttachment(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray<ArrayList<FileAttachment>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
                    _tmpIndex = 0;
                }
            }
            // Flushes the last partial chunk; no copy back is needed because its lists are the
            // caller's own.
            if (_tmpIndex > 0) {
                __fetchRelationshipAttachesAsFileAttachment(_tmpInnerMap);
            }
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Each attaches row whose message_id was requested becomes one FileAttachment, and within
        // a message's list the attaches keep the order in which the database returns them.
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
            // Keyed by message_id rather than the attach id, because the lists are grouped per
            // message.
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
                // A message_id that was not requested gives null here, so the row is skipped.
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
                    // message_id, user_id and size are read as plain longs.
                    _tmpMessageId = _cursor.getLong(_cursorIndexOfMessageId);
                    final long _tmpUserId;
                    _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
                    final long _tmpSize;
                    _tmpSize = _cursor.getLong(_cursorIndexOfSize);
                    final DateTime _tmpCreatedAt;
                    final String _tmp;
                    if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                        _tmp = null;
                    } else {
                        _tmp = _cursor.getString(_cursorIndexOfCreatedAt);
                    }
                    // Both dates go through the shared converter, so a NULL column reaches
                    // parseDateTime as null.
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
                    // Arguments follow the select order, from id through url.
                    _item_1 = new FileAttachment(_tmpId,_tmpKey_1,_tmpName,_tmpFileType,_tmpMessageId,_tmpUserId,_tmpSize,_tmpCreatedAt,_tmpUpdatedAt,_tmpUrl);
                    // Appends to the shared list, so the message context sees the attach with no
                    // copy back.
                    _tmpAttachesCollection.add(_item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    // Appends each reactions row to the list of its message_id, and a message with no reactions
    // keeps its empty list. created_at goes through the shared converter, and code may be NULL.
    private void __fetchRelationshipReactionsAsInvitation(
            @NonNull final LongSparseArray<ArrayList<Invitation>> _map) {
        // An empty map asks for nothing, so no query is built.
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
                // The chunk shares the caller's list instances, so the reactions added by the inner
                // call land directly in the outer map's lists.
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
                    __fetchRelationshipReactionsAsInvitation(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray<ArrayList<Invitation>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
                    _tmpIndex = 0;
                }
            }
            // Flushes the last partial chunk; as with attaches, the lists are shared, so nothing
            // is copied back.
            if (_tmpIndex > 0) {
                __fetchRelationshipReactionsAsInvitation(_tmpInnerMap);
            }
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Each reactions row whose message_id was requested becomes one Invitation, appended in
        // the order the database returns the rows.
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
            // Keyed by message_id, because the reaction lists are grouped per message.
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
                // A message_id that was not requested gives null here, so the row is skipped.
                final ArrayList<Invitation> _tmpReactionsCollection = _map.get(_tmpKey);
                if (_tmpReactionsCollection != null) {
                    final Invitation _item_1;
                    final long _tmpUserId;
                    // user_id and message_id are read as plain longs.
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
                    // created_at goes through the shared converter, so a NULL column reaches
                    // parseDateTime as null.
                    _tmpCreatedAt = __converters.parseDateTime(_tmp);
                    final String _tmpCode;
                    if (_cursor.isNull(_cursorIndexOfCode)) {
                        _tmpCode = null;
                    } else {
                        _tmpCode = _cursor.getString(_cursorIndexOfCode);
                    }
                    // Arguments follow the select order: user_id, message_id, created_at, code.
                    _item_1 = new Invitation(_tmpUserId,_tmpMessageId,_tmpCreatedAt,_tmpCode);
                    // Appends to the list shared with the message fetch, so the context built
                    // there sees this reaction.
                    _tmpReactionsCollection.add(_item_1);
                }
            }
        } finally {
            // Closed in finally, so the cursor is released even when building a reaction throws.
            _cursor.close();
        }
    }
}
