/*
 * Bulk-deletes currentpath rows by a list of ids and otherwise inserts through the BatchDao
 * replace-on-conflict methods.
 */
package app.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.chats.entity.IdPair

@Dao
abstract class ImageDao : BatchDao<IdPair>() {
    @Query("DELETE FROM currentpath WHERE id IN (:id)")
    abstract suspend fun deleteImages(id: List<Long>)
}
