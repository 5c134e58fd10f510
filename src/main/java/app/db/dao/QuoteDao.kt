/*
 * Bulk-deletes mangaColorPath rows by a list of ids and leaves inserts and replaceAll to BatchDao.
 */
package app.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.chats.entity.DealProduct2

@Dao
abstract class QuoteDao : BatchDao<DealProduct2>() {
    @Query("DELETE FROM mangaColorPath WHERE id IN (:id)")
    abstract suspend fun deleteQuotes(id: List<Long>)
}
