/*
 * Holds a function that binds content into a container, given a scope and deeplink handler.
 */
package dialog

import android.view.ViewGroup
import app.navigation.Deeplink
import kotlinx.coroutines.CoroutineScope

class BinderHolder( val binderFactory: ((
    container: ViewGroup,
    scope: CoroutineScope,
    deeplinkHandler: (Deeplink) -> Unit) -> Unit)
)
