/*
 * Reads webstate rows by id as MessageContext or Session and overwrites single columns of one row.
 * A done check is true only when the row exists and allDone is 1. Rows are deleted from messages
 * by id.
 */
package app.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.chat.model.MessageContext
import app.chats.entity.Message2
import app.chats.entity.Session

@Dao
abstract class DownloadDao : BaseDao<Message2>() {
    @Query("SELECT * FROM webstate WHERE id in (:ids)")
    abstract suspend fun findTasks(ids: List<Long>): List<MessageContext>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM webstate WHERE id is :id")
    abstract suspend fun findTask(id: Long): MessageContext?

    @Query("SELECT name FROM webstate WHERE id = :id")
    abstract suspend fun findTaskTitle(id: Long): String?

    @Query("SELECT EXISTS(SELECT * FROM webstate WHERE id is :id AND allDone is 1)")
    abstract suspend fun isTaskDone(id: Long): Boolean

    /**
     * Reads the same row as findTask, mapped to Session instead, and returns null when the id has
     * no row.
     */
    @Query("SELECT * FROM webstate WHERE id is :id")
    abstract suspend fun findTaskEntity(id: Long): Session?

    @Query("SELECT * FROM webstate WHERE id in (:keys)")
    abstract suspend fun findTaskEntities(keys: List<Long>): List<Session>

    /**
     * Each of these updates overwrites its column for one id, and an id with no row changes
     * nothing.
     */
    @Query("UPDATE webstate SET location =:location WHERE id =:id")
    abstract suspend fun updateProgress(id: Long, location: Long)

    @Query("UPDATE webstate SET queueInt=:queueInt WHERE id=:id")
    abstract suspend fun updateTotal(id: Long, queueInt: Long)

    @Query("UPDATE webstate SET category=:category WHERE id =:id")
    abstract suspend fun updateStatus(id: Long, category: String)

    /**
     * Deletes the row with this id; an id with no row deletes nothing.
     */
    @Query("DELETE FROM messages WHERE id = :id")
    abstract suspend fun deleteById(id: Long)
}
