package app.chats.entity

import app.db.dao.BaseEntity
import org.joda.time.DateTime

/**
 * Records one version of entityId for ownerId, with its update time.
 */
class Revision(override val id: Long, val ownerId: Long, val entityId: Long, val version: Long, val updatedAt: DateTime) :
    BaseEntity
