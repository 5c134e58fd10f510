/*
 * Holds a one-shot scroll target for a chat list: a message id, a known index, or a pending scroll
 * to a placeholder. scroll resolves the target to a list index and emits a ScrollToPositionRequest
 * through actionEmitter. It then suspends until the request's deferred completes and clears all
 * state. A target that cannot be found is cleared without scrolling.
 */
package messenger

import app.carousel.ScrollToPositionRequest
import app.chat3.ChatRowItem
import app.chat3.PlaceholderItem
import app.items3.DecoratedItem
import app.navigation.RequestResult

internal class TargetMessage(
    messageId: Long,
    private val actionEmitter: suspend (RequestResult) -> Unit
) {

    var targetId: Long = messageId
        private set

    private var targetIndex = -1

    private var pendingScroll = false

    private fun reset() {
        targetIndex = -1

        targetId = -1

        pendingScroll = false
    }

    fun hasTarget(): Boolean {
        return targetId != -1L || targetIndex != -1
    }

    suspend fun scroll(list: List<DecoratedItem<*>>, reverseLayout: Boolean = true) {
        if (targetId > 0 || targetIndex != -1 || pendingScroll) {
            // A pending scroll targets the first PlaceholderItem instead of the message.
            if (targetIndex == -1 && pendingScroll) {
                targetIndex = list.indexOfFirst { it is PlaceholderItem }
            }

            if (targetIndex == -1 && targetId != -1L) {
                targetIndex = list.indexOfFirst {
                    it is ChatRowItem && it.task.message.id == targetId
                }
            }

            if (targetIndex == -1) {
                reset()

                return
            }

            // Number of items carrying the target message id
            val matchCount = when {
                pendingScroll -> 1

                else -> list.count {
                    it is ChatRowItem && it.task.message.id == targetId
                }
            }

            val request = ScrollToPositionRequest(
                position = targetIndex,
                offset = matchCount,
                smoothScroll = pendingScroll.not(),
                reverseLayout = reverseLayout
            )

            actionEmitter(request)

            // Reset waits for the consumer to complete the deferred, so the target stays set until
            // the scroll finishes.
            request.deferred.await()

            reset()
        }
    }

    fun setTarget(
        id: Long,
        hasToReachTop: Boolean = false,
        placeholderIndex: Int = -1
    ) {
        // Overwrites any earlier target; scroll uses a placeholderIndex other than -1 directly,
        // without a lookup.
        targetId = id

        pendingScroll = hasToReachTop

        targetIndex = placeholderIndex
    }
}
