/*
 * Deal and task counts, read by kotlinx.serialization from the deals_count and tasks_count keys.
 */
package co.quateto.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ClientCounters(
    @SerialName(value = "deals_count")
    val dealsCount: Int,
    @SerialName(value = "tasks_count")
    val tasksCount: Int,
)
