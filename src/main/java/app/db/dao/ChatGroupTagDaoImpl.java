/*
 * Writes chat_group_tags rows, each linking a chat_id to a tag_id read from an IdRange, behind the
 * inherited FolderDao methods. Single and bulk inserts share one OR REPLACE insertion adapter.
 * Each insert hands a callable to CoroutinesRoom.execute as a write and opens an explicit
 * transaction inside it, so a failure stores nothing.
 */
package app.db.dao;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chats.entity.IdRange;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class ChatGroupTagDaoImpl extends app.db.dao.FolderDao {
    private final RoomDatabase __db;
    private final EntityDeletionOrUpdateAdapter<IdRange> __deletionAdapterOfIdRange;
    private final EntityInsertionAdapter<IdRange> __insertionAdapterOfIdRange;

    public ChatGroupTagDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfIdRange = new EntityInsertionAdapter<IdRange>(__db) {
            @Override
            public String createQuery() {
                // chat_id holds getChatId() and tag_id holds getTagId(). Because of REPLACE,
                // inserting an existing pair replaces that row instead of failing.
                return "INSERT OR REPLACE INTO `chat_group_tags` (`chat_id`,`tag_id`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, IdRange idRange) {
                // bindLong on both getters means neither column is written as NULL; slot order
                // follows the column list in createQuery.
                statement.bindLong(1, idRange.getChatId());
                statement.bindLong(2, idRange.getTagId());
            }
        };
        // Deletion matches on both columns, so removing one tag from a chat leaves that chat's
        // other tags in place.
        this.__deletionAdapterOfIdRange = new EntityDeletionOrUpdateAdapter<IdRange>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `chat_group_tags` WHERE `chat_id` = ? AND `tag_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, IdRange idRange) {
                statement.bindLong(1, idRange.getChatId());
                statement.bindLong(2, idRange.getTagId());
            }
        };
    }

    // This DAO needs no type converters from the database.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Inserts one chat tag pair through the same OR REPLACE statement as insertAllGetIds.
     */
    @Override
    public Object insert(final IdRange idRange, Continuation<? super Unit> continuation) {
        // The true flag marks the callable as a write, so Room runs it on its transaction
        // dispatcher instead of the calling thread.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                ChatGroupTagDaoImpl.this.__db.beginTransaction();
                try {
                    ChatGroupTagDaoImpl.this.__insertionAdapterOfIdRange.insert(idRange);
                    // Reached only when insert returns normally; otherwise endTransaction in the
                    // finally block rolls the row back.
                    ChatGroupTagDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ChatGroupTagDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object insertAllGetIds(final List<? extends IdRange> list, Continuation<? super List<Long>> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                ChatGroupTagDaoImpl.this.__db.beginTransaction();
                try {
                    // Returns one row id per element in list order; the whole batch is inside one
                    // transaction, so an exception partway through stores none of the pairs.
                    List<Long> ids = ChatGroupTagDaoImpl.this.__insertionAdapterOfIdRange.insertAndReturnIdsList(list);
                    ChatGroupTagDaoImpl.this.__db.setTransactionSuccessful();
                    return ids;
                } finally {
                    ChatGroupTagDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }
}
