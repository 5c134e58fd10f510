/*
 * Navigates the chat screen to the presenter's parent-chat deeplink; when none is returned,
 * nothing happens.
 */
package messenger

import kotlinx.coroutines.CoroutineScope

class ToMessageSender(
    private val chatScreen: ChatScreen
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        chatScreen.getPresenterFromScreen()
            .parentChatDeeplink()
            ?.let { deeplink ->
                chatScreen.navigate(deeplink)
            }
    }
}
