package app.events

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The app's event bus: screens and items collect [events] and see every event posted after they
 * started collecting.
 */
object EventBus {

    private val bus = MutableSharedFlow<Event>(extraBufferCapacity = 16)

    val events: SharedFlow<Event> = bus.asSharedFlow()

    /**
     * Hands [event] to every current collector. Returns false when the buffer is full and the
     * event was dropped.
     */
    fun post(event: Event): Boolean = bus.tryEmit(event)
}
