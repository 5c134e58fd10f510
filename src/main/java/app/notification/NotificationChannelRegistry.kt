/*
 * Collects notification channel specs in the order added and replays their fields to a callback,
 * with additions serialized by a mutex.
 */
package app.notification

import app.bridge.ActionCommand
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class NotificationChannelRegistry : ActionCommand {
    private val mutex = Mutex()
    private val channels = mutableListOf<ChannelSpec>()

    suspend fun addChannel(
        id: String,
        title: String,
        description: String,
    ) {
        mutex.withLock {
            // Duplicate ids are kept as separate entries.
            channels.add(ChannelSpec(id, title, description))
        }
    }

    /**
     * Calls the callback once per spec, in insertion order.
     */
    fun forEachChannel(action: (id: String, title: String, description: String) -> Unit) {
        channels.forEach { spec ->
            action(spec.id, spec.title, spec.description)
        }
    }
}
