/*
 * Opens a ShareScreen built from the parcel's intent when the deeplink is an IntentParcel, and
 * reports IntentParcel as its only handled type.
 */
package app.di4

import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.parcel.IntentParcel
import kotlin.reflect.KClass
import com.bluelinelabs.conductor.Router

class DeeplinkHandler : DeeplinkNavigator {
    override fun navigateTo(router: Router, deeplink: Deeplink) {

        // Any other Deeplink type returns without navigating.
        if(deeplink !is IntentParcel) return
        router.navigate(ShareScreen(deeplink.intent))

    }

    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> = arrayOf(IntentParcel::class)
}
