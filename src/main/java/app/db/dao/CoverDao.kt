/*
 * Room DAO for UserProfile that adds nothing to the BaseDao insert and delete helpers.
 */
package app.db.dao

import androidx.room.Dao
import app.chats.entity.UserProfile

@Dao
abstract class CoverDao : BaseDao<UserProfile>()
