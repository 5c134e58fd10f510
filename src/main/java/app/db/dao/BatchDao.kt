/*
 * Generic replace-on-conflict batch insert, plus replaceAll, which runs block before inserting so
 * that items overwrite any row block left with the same key.
 */
package app.db.dao

import androidx.room.Insert
import androidx.room.OnConflictStrategy

abstract class BatchDao<Entity> {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAllGetIds(items: List<Entity>): List<Long>
    @Insert
    abstract suspend fun insert(item: Entity)

    open suspend fun replaceAll(items: List<Entity>, block: suspend () -> Unit) {
        block()
        insertAllGetIds(items)
    }
}
