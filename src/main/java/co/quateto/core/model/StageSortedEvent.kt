/*
 * Notification event that carries a StagesSort payload along with the inherited id and key.
 */
package co.quateto.core.model

import co.quateto.core.model.crm.StagesSort

data class StageSortedEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: StagesSort
) : NotificationEvent()
