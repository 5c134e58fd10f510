/*
 * Overwrites the value of one placebook row and looks rows up by both id and key. Inserts and
 * deletes come from BaseDao.
 */
package app.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.chats.entity.Label

@Dao
abstract class SettingDao : BaseDao<Label>() {
    @Query("UPDATE placebook SET value =:newValue where id =:id ")
    abstract fun updateSetting(id: Long, newValue: String)

    @Query("SELECT * FROM placebook WHERE id is :id AND key is :key")
    abstract suspend fun findSetting(id: Long, key: String): Label
}
