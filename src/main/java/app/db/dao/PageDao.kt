/*
 * Observes authorEntity rows by BookId as Flows, deletes single rows by id and finds rows through
 * a full-text search.
 */
package app.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.chat.model.DealProductContext
import app.chat.model.ProductContext
import app.chats.entity.Account
import kotlinx.coroutines.flow.Flow

@Dao
abstract class PageDao : BaseDao<Account>() {
    @Query("SELECT * FROM authorEntity WHERE BookId =:id")
    abstract fun observePagesByBook(id: Long): Flow<ProductContext>

    @Query("SELECT * FROM authorEntity WHERE BookId =:id")
    abstract fun observeTagSummaries(id: Long): Flow<List<DealProductContext>>

    @Query("DELETE FROM authorEntity  WHERE id=:id")
    abstract suspend fun deletePage(id: Long)

    /**
     * The subquery takes the ids of CharsetPageTable rows whose content matches the FTS query
     * string, and those ids select the authorEntity rows.
     */
    @Query("SELECT * FROM authorEntity  WHERE id IN (SELECT id FROM CharsetPageTable WHERE content MATCH :query)")
    abstract suspend fun searchPages(query: String): List<ProductContext>
}
