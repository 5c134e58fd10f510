package app.threads

import app.navigation.Deeplink
import app.navigation.DeeplinkHandler
import app.navigation.openScreen
import app.parcel.MarkerFlagE
import app.router.RootRouter
import kotlin.reflect.KClass

internal object ThreadsDeeplinkHandler : DeeplinkHandler {
  override val deeplinkTypes: Array<KClass<out Deeplink>>
    get() = arrayOf(MarkerFlagE::class)

  override fun navigateTo(router: RootRouter, deeplink: Deeplink) {
    // Only MarkerFlagE opens a new ThreadsScreen; any other deeplink is ignored.
    when (deeplink) {
      is MarkerFlagE -> router.openScreen(ThreadsScreen())

      else -> {}
    }
  }
}
