/*
 * Contract for a field that reports input through a channel; the value accessors default to null
 * and setValue ignores its argument.
 */
package app.attachment.field

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

interface TextFieldState<T> {
    val inputChannel: Channel<T>

    // No value is exposed by default
    val value: Any?
        get() = null

    fun setValue(message: String) {
    }

    val inputFlow: Flow<T>
        get() = inputChannel.receiveAsFlow()

    val rawValue: Any?
        get() = value
}
