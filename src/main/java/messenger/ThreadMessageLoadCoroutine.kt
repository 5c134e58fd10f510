/*
 * Suspends until the thread's message flow emits, then returns that first value, which may be
 * null.
 */
package messenger

import com.belbero.model.message.Message
import kotlinx.coroutines.flow.first

private suspend fun MessagesDataSource.loadThreadMessage(): Message? {
    return threadComponentOf().observeMessage().first()
}
