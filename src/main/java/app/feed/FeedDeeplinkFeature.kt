/*
 * Routes deeplinks of the MarkerFlagG type to the feed tabs screen on the given Router.
 */
package app.feed

import app.feed3.FeedTabsScreen
import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.parcel.MarkerFlagG
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

public class FeedDeeplinkFeature : DeeplinkNavigator {
    /**
     * The deeplink's contents are ignored, and each call navigates to a newly created
     * FeedTabsScreen.
     */
    override fun navigateTo(router: Router, deeplink: Deeplink): Unit = router.navigate(FeedTabsScreen())

    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> = arrayOf(MarkerFlagG::class)
}
