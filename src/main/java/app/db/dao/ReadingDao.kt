/*
 * Reads one my_dao_save2 row by id, either once as a ChatContext or as a Flow of PageRange that
 * Room re-emits when the table changes.
 */
package app.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.chat.model.ChatContext
import app.chat.model.PageRange
import app.chats.entity.ChatGroup
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ReadingDao : BaseDao<ChatGroup>() {
    @Query("SELECT * FROM my_dao_save2 WHERE id is :id")
    abstract suspend fun findReadingStat(id: Long): ChatContext

    @Query("SELECT * FROM my_dao_save2 WHERE id is :id")
    abstract fun observeReadingStat(id: Long): Flow<PageRange>
}
