/*
 * Routes selection deeplinks to the user picker: navigateTo pushes a SelectUsersFragment built
 * from a SelectionParcel's parameters and ignores other deeplinks, and getDeeplinkTypes reports
 * SelectionParcel as the handled type.
 */
package selectusers

import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.parcel.SelectionParcel
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

class SelectUserDeeplinkHandler : DeeplinkNavigator {

    override fun navigateTo(
        router: Router,
        deeplink: Deeplink,
    ) {
        if (deeplink is SelectionParcel) {
            router.navigate(SelectUsersFragment(deeplink.parameters))
        }
    }

    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> {
        return arrayOf<KClass<out Deeplink>>(SelectionParcel::class)
    }
}
