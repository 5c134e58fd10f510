/*
 * Handles bridge commands that are a NotificationChannelRegistry: canHandle accepts only that
 * type, and handle adds the audio channel with a fixed id and a localized name and description.
 */
package app.player

import android.content.Context
import app.bridge.ActionCommand
import app.bridge.BridgeHandler
import app.notification.NotificationChannelRegistry

internal class AudioChannelCommandHandler(
    private val context: Context
) : BridgeHandler {
    override fun canHandle(
        command: ActionCommand
    ): Boolean = command is NotificationChannelRegistry

    override suspend fun handle(
        command: ActionCommand
    ) {
        // Checked again because handle can be called without canHandle; any other command is
        // ignored.
        if (command is NotificationChannelRegistry) {
            val id = "AUDIO_CHANNEL"
            val name = context.getString(R.string.audio_notification_channel_title)

            val description = context.getString(
             R.string.audio_notification_channel_description
            )

            command.addChannel(id, name, description)
        }
    }
}
