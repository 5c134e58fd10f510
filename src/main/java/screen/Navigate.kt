package screen

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import app.navigation.navigate as push

/**
 * Opens [screen] on top of this router's stack ([app.navigation.navigate]).
 */
fun Router.navigate(screen: Controller) = push(screen)
