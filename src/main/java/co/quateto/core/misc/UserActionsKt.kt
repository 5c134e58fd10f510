/*
 * Creates a UserActions for the user, runs the block to add entries, then shows the dialog.
 */
package co.quateto.core.misc

import android.content.Context
import com.belbero.model.user.User
import kotlinx.coroutines.CoroutineScope

/**
 * Only callable where a ScreenComponent is the receiver.
 */
fun ScreenComponent.showUserActions(
    context: Context,
    scope: CoroutineScope,
    user: User,
    block: UserActions.() -> Unit
) {
    val receiver = UserActions(context, scope, user)
    receiver.block()
    // Shown after the block returns, so every action the block added is in place.
    receiver.dialog.show()
}
