/*
 * Turns three kinds of parcel deeplink into tag screens pushed onto a Conductor router.
 * getDeeplinkTypes lists which parcel classes this navigator accepts. navigateTo matches the
 * deeplink by its type, parses the parcel's property id string with TagPropertyId.fromString and
 * copies the other parcel fields into the chosen screen's constructor.
 */
package tags

import app.tags.attached.AttachedTagsScreen
import app.tags.available.AvailableTagsScreen
import com.belbero.model.tag.TagPropertyId
import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.parcel.PropertyIdParcel
import app.parcel.PropertyListFlagParcel
import app.parcel.PropertyListParcel
import com.bluelinelabs.conductor.Router
import app.tags.screen2.TagsScreen
import kotlin.reflect.KClass

internal class TagDeeplinkHandler : DeeplinkNavigator {

    override fun navigateTo(router: Router, deeplink: Deeplink) {
        // A deeplink that is none of the three parcel types falls through this when without
        // navigating anywhere.
        when (deeplink) {
            is PropertyIdParcel -> {
                router.navigate(
                    TagsScreen(
                        propertyId = TagPropertyId.fromString(deeplink.propertyId)
                    )
                )
            }
            is PropertyListParcel -> {
                router.navigate(
                    AttachedTagsScreen(
                        propertyId = TagPropertyId.fromString(deeplink.propertyId),
                        entityId = deeplink.primaryId,
                        selectedIds = deeplink.initialIds
                    )
                )
            }
            is PropertyListFlagParcel -> {
                // Only the flag parcel carries selected, which becomes showSelected; apart from
                // that, the mapping is the same as for the list parcel.
                router.navigate(
                    AvailableTagsScreen(
                        propertyId = TagPropertyId.fromString(deeplink.propertyId),
                        entityId = deeplink.primaryId,
                        selectedIds = deeplink.initialIds,
                        showSelected = deeplink.selected
                    )
                )
            }
        }
    }

    /**
     * These must be the same three classes that navigateTo matches, or a listed type would reach
     * navigateTo and do nothing.
     */
    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> =
        arrayOf(
            PropertyListParcel::class,
            PropertyListFlagParcel::class,
            PropertyIdParcel::class,
        )
}
