/*
 * Builds MessageActions for one message and lets the caller's block fill its sheet. The sheet is
 * shown only when sheet.hasActions() is true, so an empty menu is never opened.
 */
package app.message.actions

import android.content.Context
import com.bluelinelabs.conductor.Router
import com.belbero.model.message.Message
import kotlinx.coroutines.CoroutineScope

suspend fun showMessageDialog(
    host: MessageDialogHost,
    applicationContext: Context,
    router: Router,
    scope: CoroutineScope,
    message: Message,
    currentUserId: Long,
    block: suspend MessageActions.() -> Unit
) {
    val actions = MessageActions(
        context = applicationContext,
        router = router,
        scope = scope,
        currentUserId = currentUserId,
        message = message,
    )
    block(actions)
    if (actions.sheet.hasActions()) {
        actions.sheet.show()
    }
}
