/*
 * Returns true only when isEnabled holds and the channel's kind reports isMessenger; a null
 * channel or null kind gives false.
 */
package app.client.activity

import co.quateto.inbox.model.InputChannel

private class MessengerCheckPredicate() : suspend (Boolean, InputChannel?) -> Boolean {

    override suspend fun invoke(
        isEnabled: Boolean,
        inputChannel: InputChannel?,
    ): Boolean = isEnabled && inputChannel?.kind?.isMessenger == true
}
