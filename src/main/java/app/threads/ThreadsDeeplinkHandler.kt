/*
 * Deeplink handler for the threads screen. It declares MarkerFlagE as its only deeplink type and
 * pushes a new ThreadsScreen for it, while any other deeplink is ignored.
 */
package app.threads

import app.navigation.Deeplink
import app.navigation.DeeplinkHandler
import app.navigation.navigate
import app.parcel.MarkerFlagE
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

internal object ThreadsDeeplinkHandler : DeeplinkHandler {
  override fun getDeeplinkTypes(): Array<out KClass<out Deeplink>> =
    arrayOf(MarkerFlagE::class)

  override fun navigateTo(router: Router, deeplink: Deeplink) {
    when (deeplink) {
      is MarkerFlagE -> router.navigate(ThreadsScreen())

      else -> {}
    }
  }
}
