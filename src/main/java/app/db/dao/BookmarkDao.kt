/*
 * Looks up myfile2 rows by id and sets the hidden flag on bookmarkshh rows matched by a string
 * key. Inserts and deletes come from BaseDao.
 */
package app.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.chat.model.CallContext
import app.chats.entity.WorkItem

@Dao
abstract class BookmarkDao : BaseDao<WorkItem>() {
    @Query("SELECT * FROM myfile2 WHERE id is :id")
    abstract suspend fun findBookmark(id: Long): CallContext

    @Query("UPDATE bookmarkshh SET hidden =:hidden where key =:id ")
    abstract suspend fun setBookmarkHidden(id: String, hidden: Boolean)
}
