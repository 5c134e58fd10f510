/*
 * Adds bulk deletion by a list of ids to the replace-on-conflict inserts that BatchDao provides
 * for networkhhx.
 */
package app.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.chats.entity.Link

@Dao
abstract class AuthorDao : BatchDao<Link>() {
    @Query("DELETE FROM networkhhx WHERE id IN (:id)")
    abstract suspend fun deleteAuthors(id: List<Long>)
}
