/*
 * Notification event that carries a Call together with its nullable id and key.
 */
package co.quateto.core.model

import com.belbero.model.call.Call

data class CallEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: Call,
) : NotificationEvent()
