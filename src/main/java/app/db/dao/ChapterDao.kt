package app.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.chats.entity.EntityAvatar

@Dao
abstract class ChapterDao : BaseDao<EntityAvatar>() {
    /**
     * An empty ids list deletes nothing.
     */
    @Query("DELETE FROM chapterTable WHERE type=:type AND entityId =:id AND id IN (:ids)")
    abstract suspend fun deleteChaptersByIds(type: String, id: Long, ids: List<Long>)

    @Query("DELETE FROM chapterTable WHERE type=:type AND entityId =:id")
    abstract suspend fun deleteChapters(type: String, id: Long)

    /**
     * Gives at most limit rows; AssignedRepository reads the first few assigned users this way.
     */
    @Query("SELECT * FROM chapterTable WHERE type=:type AND entityId =:id LIMIT :limit")
    abstract suspend fun loadChapterPage(type:String, id: Long, limit: Int): List<EntityAvatar>

    @Query("SELECT COUNT(*) FROM chapterTable WHERE type=:type AND entityId =:id")
    abstract suspend fun countChapters(type:String, id: Long): Int
}
