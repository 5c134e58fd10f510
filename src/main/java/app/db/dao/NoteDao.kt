/*
 * Rewrites content and modificationTime of one settingtable row and bulk-deletes
 * bookmarkTable_screen_boot rows by id. Inserts come from BatchDao.
 */
package app.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.chats.entity.Invitation

@Dao
abstract class NoteDao : BatchDao<Invitation>() {
    @Query("UPDATE settingtable SET content =:content,modificationTime=:time where id =:id ")
    abstract suspend fun updateNote(id: Long, content: String, time: Long)

    @Query("DELETE FROM bookmarkTable_screen_boot WHERE id IN (:ids)")
    abstract suspend fun deleteNotesByIds(ids: List<Long>)
}
