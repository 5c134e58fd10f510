/*
 * Reads my_shuqi_save rows by id once or as a Flow and deletes them by id; inserts and deletes of
 * whole rows come from BaseDao.
 */
package app.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.chat.model.OrganizationContext
import app.chats.entity.Organization2
import kotlinx.coroutines.flow.Flow

@Dao
abstract class AnnotationDao : BaseDao<Organization2>() {
    @Query("SELECT * FROM my_shuqi_save WHERE id is :id")
    abstract suspend fun findAnnotation(id: Long): OrganizationContext

    /**
     * Room emits again whenever my_shuqi_save changes, so collectors see later edits to this row.
     */
    @Query("SELECT * FROM my_shuqi_save WHERE id is :id")
    abstract fun observeAnnotations(id: Long): Flow<OrganizationContext>

    @Query("DELETE FROM my_shuqi_save WHERE id is :id")
    abstract suspend fun removeAnnotation(id: Long)
}
