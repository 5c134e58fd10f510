/*
 * Picks a chat screen for a deeplink by its class: a LongKeyParcel2 opens DiscussionDetailsScreen
 * and a LongValueParcel opens ChatSearchScreen, each given the link's value.
 */
package app.chat.di

import app.chat.discussion.DiscussionDetailsScreen
import app.chat.search2.ChatSearchScreen
import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.parcel.LongKeyParcel2
import app.parcel.LongValueParcel
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

object ChatDeeplinkHandler : DeeplinkNavigator {
    override fun navigateTo(router: Router, deeplink: Deeplink) {
        // Any other Deeplink type falls through both checks and nothing is navigated.
        if (deeplink is LongKeyParcel2) {
            router.navigate(DiscussionDetailsScreen(deeplink.value))
        } else if (deeplink is LongValueParcel) {
            router.navigate(ChatSearchScreen(deeplink.value))
        }
    }

    /**
     * Must list exactly the classes navigateTo handles, so keep the two in step when adding a
     * case.
     */
    override fun getDeeplinkTypes(): Array<out KClass<out Deeplink>> {
        return arrayOf(LongKeyParcel2::class, LongValueParcel::class)
    }
}
