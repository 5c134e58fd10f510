package app.message.actions

import app.task.MessageTask

/**
 * A screen whose messages open the actions sheet ([showMessageDialog]): it adds the actions that
 * fit a message and its row flags.
 */
interface MessageDialogHost {
    /**
     * Adds to [actions] what [task] offers with its row [flags]; true when the message got its
     * full set of actions.
     */
    fun addMessageActions(actions: MessageActions, task: MessageTask, flags: Int): Boolean
}
