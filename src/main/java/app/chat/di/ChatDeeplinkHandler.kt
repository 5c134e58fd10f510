package app.chat.di

import app.chat.discussion.DiscussionDetailsScreen
import app.chat.search2.ChatSearchScreen
import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.presentScreen
import app.navigation.pushScreen
import app.parcel.LongKeyParcel2
import app.parcel.LongValueParcel
import app.router.RootRouter
import kotlin.reflect.KClass

object ChatDeeplinkHandler : DeeplinkNavigator {
    override fun navigateTo(router: RootRouter, deeplink: Deeplink) {
        // Deeplinks of any other type are silently ignored.
        if (deeplink is LongKeyParcel2) {
            router.pushScreen(DiscussionDetailsScreen(deeplink.value))
        } else if (deeplink is LongValueParcel) {
            router.presentScreen(ChatSearchScreen(deeplink.value))
        }
    }

    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> {
        // This list must stay in step with the branches in navigateTo, or a listed type will lead
        // nowhere.
        return arrayOf(LongKeyParcel2::class, LongValueParcel::class)
    }
}
