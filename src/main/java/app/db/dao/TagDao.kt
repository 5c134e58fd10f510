/*
 * Deletes fieldDefinition rows by a list of ids and finds rows whose entityId is in a list and
 * whose type matches.
 */
package app.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.chats.entity.FieldDefinition

@Dao
abstract class TagDao : BaseDao<FieldDefinition>() {
    @Query("DELETE FROM fieldDefinition WHERE id IN (:keys)")
    abstract fun deleteTagsByIds(keys: List<Long>)

    @Query("SELECT * FROM fieldDefinition WHERE entityId IN (:ids) AND type =:type")
    abstract suspend fun findTagsByIds(ids: List<Long>, type: String): List<FieldDefinition>
}
