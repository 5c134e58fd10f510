/*
 * Deletes, counts and pages through chapterTable rows scoped by type and entityId. The count tells
 * how many pages of 20 exist.
 */
package app.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.chats.entity.EntityAvatar

@Dao
abstract class ChapterDao : BaseDao<EntityAvatar>() {
    @Query("DELETE FROM chapterTable WHERE type=:type AND entityId =:id AND id IN (:ids)")
    abstract suspend fun deleteChaptersByIds(type: String, id: Long, ids: List<Long>)

    @Query("DELETE FROM chapterTable WHERE type=:type AND entityId =:id")
    abstract suspend fun deleteChapters(type: String, id: Long)

    /**
     * Each page holds 20 rows in pageIndex order. Page 2 gives offset 40, so rows 41 to 60. A
     * count of 45 fills pages 0 to 2.
     */
    @Query("SELECT * FROM chapterTable WHERE type=:type AND entityId =:id ORDER BY pageIndex ASC LIMIT 20 OFFSET :page*20")
    abstract suspend fun loadChapterPage(type:String, id: Long, page: Int): List<EntityAvatar>

    @Query("SELECT COUNT(*) FROM chapterTable WHERE type=:type AND entityId =:id")
    abstract suspend fun countChapters(type:String, id: Long): Int
}
