/*
 * Maps user deeplinks onto screens: an IdHolder opens the user screen and a LongIdParcel opens the
 * edit screen, each given the deeplink's id.
 */
package app.user2

import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.parcel.IdHolder
import app.parcel.LongIdParcel
import com.bluelinelabs.conductor.Router
import app.user.edit.UserEditScreen
import app.user3.UserScreen
import kotlin.reflect.KClass

class UserDeeplinkHandler : DeeplinkNavigator {
    override fun navigateTo(router: Router, deeplink: Deeplink) {
        // Any other deeplink type matches no branch and is ignored.
        when (deeplink) {
            is IdHolder -> {
                router.navigate(UserScreen(deeplink.id))
            }

            is LongIdParcel -> {
                router.navigate(UserEditScreen(deeplink.id))
            }
        }
    }

    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> = arrayOf(IdHolder::class, LongIdParcel::class)
}
