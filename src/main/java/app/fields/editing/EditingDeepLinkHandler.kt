/*
 * Routes two deeplink parcel types to editing screens: an EntityTypeParcel opens
 * EntityFieldsScreen for its entity, and a FlagMarkerParcel opens the FieldsScreen list.
 */
package app.fields.editing

import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigateTo
import app.parcel.EntityTypeParcel
import app.parcel.FlagMarkerParcel
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

internal object EditingDeepLinkHandler : DeeplinkNavigator {
    override fun navigateTo(router: Router, deeplink: Deeplink) {
        // Any other Deeplink matches neither branch, so no navigation happens.
        when (deeplink) {
            is EntityTypeParcel -> router.navigateTo(EntityFieldsScreen(deeplink.entity))
            is FlagMarkerParcel -> router.navigateTo(FieldsScreen())
        }
    }

    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> {
        return arrayOf(EntityTypeParcel::class, FlagMarkerParcel::class)
    }
}
