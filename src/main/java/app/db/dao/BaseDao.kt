/*
 * Shared helpers for Room DAOs whose entities carry an id. Subclasses reach the protected
 * generated operations only through the open wrappers, which pair ignore-on-conflict or
 * replace-on-conflict inserts with deletes.
 */
package app.db.dao

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy

abstract class BaseDao<Entity : BaseEntity> {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    protected abstract suspend fun insertGetId(item: Entity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun insertAllGetIds(items: List<Entity>): List<Long>

    @Delete
    protected abstract suspend fun deleteAllRaw(items: List<Entity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun insertAllRaw(items: List<Entity>)

    @Delete
    protected abstract suspend fun delete(item: Entity)

    open suspend fun insert(item: Entity) {
        insertGetId(item)
    }

    open suspend fun insertAll(items: List<Entity>) {
        insertAllGetIds(items)
    }

    open suspend fun insertIfAbsent(item: Entity) {
        // Room returns -1 when the IGNORE strategy skips a conflicting row, so an item that
        // already exists is deleted instead of inserted.
        if (insertGetId(item) == -1L)
            delete(item)
    }

    // 插入并判断哪些是需要删除的
    open suspend fun deleteMissing(items: List<Entity>) {
        val allIds = insertAllGetIds(items)
        // Keeps the returned row ids other than -1. An item is then deleted when its own id is not
        // among them: ids [1,2] returned for items with ids 1, 2 and 5 delete the item with id 5.
        val absentItems = allIds.filter { it != -1L }
        val deletedItems = items.filter { item -> item.id !in absentItems }
        deleteAllRaw(deletedItems)
    }

    // 先处理 block 返回的、id 不在 items 中的项目,再对 items 执行 deleteMissing
    open suspend fun upsertAll(items: List<Entity>, block: suspend () -> List<Entity>) {
        // Only rows from block whose id matches no item are written first. With item ids {1,2} and
        // block ids {2,3}, only id 3 is inserted, and then deleteMissing(items) runs.
        val ids = block().filter { item -> items.none { it.id == item.id } }
        insertAllRaw(ids)
        deleteMissing(items)
    }
}
