/*
 * Bulk-deletes source rows by a list of ids, with inserts coming from BatchDao.
 */
package app.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.chats.entity.IdMapping

@Dao
abstract class TocDao : BatchDao<IdMapping>() {
    @Query("DELETE FROM source WHERE id IN (:ids)")
    abstract suspend fun deleteTocs(ids: List<Long>)
}
