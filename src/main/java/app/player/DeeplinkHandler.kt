/*
 * Routes play and play-record deeplinks to PlayDialog, shown over the router's activity;
 * getDeeplinkTypes lists exactly the two classes navigateTo handles.
 */
package app.player

import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.PlayDeeplink
import app.navigation.PlayRecordDeeplink
import com.bluelinelabs.conductor.Router
import playdialog.PlayDialog
import kotlin.reflect.KClass

internal class DeeplinkHandler : DeeplinkNavigator {

    override fun navigateTo(router: Router, deeplink: Deeplink) {
        // Any other Deeplink subtype falls through this when without effect.
        when (deeplink) {
            is PlayDeeplink -> PlayDialog.show(router.activity, deeplink)
            is PlayRecordDeeplink -> PlayDialog.show(router.activity, deeplink)
        }
    }

    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>>
        = arrayOf(PlayDeeplink::class, PlayRecordDeeplink::class)
}
