package tags

import app.tags.attached.AttachedTagsScreen
import app.tags.available.AvailableTagsScreen
import com.belbero.model.tag.TagPropertyId
import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import navigation.openScreen
import app.parcel.PropertyIdParcel
import app.parcel.PropertyListFlagParcel
import app.parcel.PropertyListParcel
import routing.RootRouter
import app.tags.screen2.TagsScreen
import kotlin.reflect.KClass

internal class TagDeeplinkHandler : DeeplinkNavigator {

    override fun navigateTo(router: RootRouter, deeplink: Deeplink) {
        // The when is a statement, so a Deeplink of any other type does nothing and raises no
        // error.
        when (deeplink) {
            is PropertyIdParcel -> {
                router.openScreen(
                    TagsScreen(
                        tagPropertyId = TagPropertyId.fromString(deeplink.propertyId)
                    )
                )
            }
            is PropertyListParcel -> {
                router.openScreen(
                    AttachedTagsScreen(
                        parentType = TagPropertyId.fromString(deeplink.propertyId),
                        primaryId = deeplink.primaryId,
                        selected = deeplink.initialIds
                    )
                )
            }
            is PropertyListFlagParcel -> {
                // The parcel's boolean selected flag becomes startMultiSelected. The ids list is
                // what the screen can offer.
                router.openScreen(
                    AvailableTagsScreen(
                        parentType = TagPropertyId.fromString(deeplink.propertyId),
                        primaryId = deeplink.primaryId,
                        availableIds = deeplink.initialIds,
                        startMultiSelected = deeplink.selected
                    )
                )
            }
        }
    }

    /**
     * Keep this list in step with the branches of navigateTo. A new array is built on each read.
     */
    override val deeplinkTypes: Array<KClass<out Deeplink>>
        get() = arrayOf(
            PropertyListParcel::class,
            PropertyListFlagParcel::class,
            PropertyIdParcel::class,
        )
}
