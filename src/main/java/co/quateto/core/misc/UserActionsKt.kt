package co.quateto.core.misc

import android.content.Context
import com.belbero.model.user.User
import kotlinx.coroutines.CoroutineScope

/**
 * Only callable where a ScreenComponent is in context.
 */
context(ScreenComponent)
fun Context.showUserActions(
    scope: CoroutineScope,
    user: User,
    block: UserActions.() -> Unit
) {
    val receiver = UserActions(this, scope, user)
    // Actions must be added by the block before show is called.
    receiver.block()
    receiver.dialog.show()
}
