/*
 * Takes the first chat from the presenter's chat flow, then passes the presenter's open-chat
 * result for it to the screen's action handler.
 */
package messenger

import flow.awaitFirst
import kotlinx.coroutines.CoroutineScope

class ToolbarNotifier(
    private val chatScreen: ChatScreen
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val flow = chatScreen.getPresenterFromScreen().getChatFlow()
        val chat = flow.awaitFirst()
        chatScreen.onAction(chatScreen.getPresenterFromScreen().openChat(chat))
    }
}
