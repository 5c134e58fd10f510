/*
 * Fetches one accountBookMarks row by id as a Revision. Inserts and deletes are inherited from
 * BaseDao.
 */
package app.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.chats.entity.Revision

@Dao
abstract class HistoryDao : BaseDao<Revision>() {
    @Query("SELECT * FROM accountBookMarks WHERE id is :id")
    abstract suspend fun findHistory(id: Long): Revision
}
