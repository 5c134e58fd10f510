package app.feed

import app.feed3.FeedTabsScreen
import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.push
import app.parcel.MarkerFlagG
import app.router.RootRouter
import kotlin.reflect.KClass

public class FeedDeeplinkFeature : DeeplinkNavigator {
    /**
     * The deeplink's contents are ignored; every call pushes a new tabs screen.
     */
    override fun navigateTo(router: RootRouter, deeplink: Deeplink): Unit = router.push(FeedTabsScreen())

    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> = arrayOf(MarkerFlagG::class)
}
