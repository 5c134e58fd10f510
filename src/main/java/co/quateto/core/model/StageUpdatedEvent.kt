/*
 * Notification event for one changed Stage; context holds an optional StageReplacement and may be
 * null.
 */
package co.quateto.core.model

import co.quateto.core.model.crm.Stage
import co.quateto.core.model.crm.StageReplacement

data class StageUpdatedEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: Stage,
    val context: StageReplacement?
) : NotificationEvent()
