package client.screen

import app.client.viewmodel.ClientViewModel
import app.navigation.NavScreen
import app.navigation.navigate
import com.bluelinelabs.conductor.Controller

/**
 * The id of the Koin scope that the client's host screen and its info page share, so both get
 * the same [ClientViewModel].
 */
fun ClientHostScreen.Companion.createScopeId(clientId: Long): String =
    "${ClientViewModel::class.java.name}:$clientId"

/**
 * Opens [screen] over the whole app (on the root router).
 */
internal fun NavScreen.launchScreen(screen: Controller) = rootRouter.navigate(screen)
