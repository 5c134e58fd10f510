/*
 * Reads accountFilesHome rows by id once or as a Flow and removes them by id. Inserts are
 * inherited from BaseDao.
 */
package app.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.chat.model.ClientContext
import app.chats.entity.Customer
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ShelfDao : BaseDao<Customer>() {
    @Query("SELECT * FROM accountFilesHome WHERE id is :id")
    abstract suspend fun findShelfItem(id: Long): ClientContext

    /**
     * Room emits again on any change to accountFilesHome, not only on changes to this row.
     */
    @Query("SELECT * FROM accountFilesHome WHERE id is :id")
    abstract fun observeShelfItems(id: Long): Flow<ClientContext>

    @Query("DELETE FROM accountFilesHome WHERE id = :id")
    abstract suspend fun removeShelfItem(id: Long)
}
