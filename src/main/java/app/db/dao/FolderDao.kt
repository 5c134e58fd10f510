/*
 * Room DAO for IdRange rows that uses only the BatchDao replace-on-conflict inserts and
 * replaceAll.
 */
package app.db.dao

import androidx.room.Dao
import app.chats.entity.IdRange

@Dao
abstract class FolderDao : BatchDao<IdRange>()
