/*
 * Partial task body in which every task field is optional and defaults to null.
 */
package co.quateto.core.model.request

import co.quateto.core.model.Priority
import co.quateto.core.model.PropertyRequest
import co.quateto.core.model.TaskKind
import org.joda.time.DateTime
import app.parcel.SerializeNullsProvider

/**
 * serializeNulls is a JVM transient field, so it is a flag on the request object rather than task
 * data.
 */
class TaskRequest(
    val content: String? = null,
    val priority: Priority? = null,
    val dueAt: DateTime? = null,
    val performerIds: List<Long>? = null,
    val chatId: Long? = null,
    val clientId: Long? = null,
    val kind: TaskKind? = null,
    val properties: List<PropertyRequest>? = null,
    @Transient
    override val serializeNulls: Boolean = false,
) : SerializeNullsProvider
