/*
 * Pairs a chat with its CRM stage, which may be absent.
 */
package co.quateto.core.model

import co.quateto.core.model.crm.Stage

class Deal(
    val chat: Chat,
    val stage: Stage?
)
