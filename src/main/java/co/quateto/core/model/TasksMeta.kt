/*
 * Serializable task metadata whose count is read from the current_user_tasks key.
 */
package co.quateto.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
class TasksMeta(
    @SerialName("current_user_tasks")
    @JvmField val currentUserTasks: Int,
)
