/*
 * Routes the deals feature's deep links to Conductor screens. navigateTo picks a screen by the
 * deep link's runtime type and pushes it through the router's navigate extension. getDeeplinkTypes
 * lists the same seven types, so a type added to one member has to be added to the other.
 */
package app.deals

import app.deal.details.DealDetailsScreen
import app.deals.clients.DealClientsScreen
import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.parcel.LongIdParcel2
import app.parcel.LongIdRef
import app.parcel.LongStampParcel
import app.parcel.RectBounds
import app.screens.ClientsScreen
import app.screens.CustomerItemsScreen
import app.screens.DealScreen
import com.bluelinelabs.conductor.Router
import cursor.CreateDealScreen
import cursor.CursorBounds
import deals.products.DealProductsScreen
import kotlin.reflect.KClass

class DealsDeeplinkHandler: DeeplinkNavigator {

    override fun navigateTo(
        router: Router,
        deeplink: Deeplink
    ) {
        // Each branch copies only the deep link's id, value or edges into the screen's
        // constructor, and a deep link that matches no branch leaves the router untouched.
        when (deeplink) {
            is LongIdParcel2   -> router.navigate(DealDetailsScreen(deeplink.value))
            is LongIdRef       -> router.navigate(DealClientsScreen(deeplink.id))
            is LongStampParcel -> router.navigate(DealProductsScreen(deeplink.value))
            is RectBounds      -> router.navigate(CreateDealScreen(CursorBounds(deeplink.left, deeplink.top, deeplink.right, deeplink.bottom)))
            // The deal chat's widgets open the deal's clients, products and details by the chat id,
            // which is the deal's id.
            is ClientsScreen -> router.navigate(DealClientsScreen(deeplink.id))
            is CustomerItemsScreen -> router.navigate(DealProductsScreen(deeplink.id))
            is DealScreen -> router.navigate(DealDetailsScreen(deeplink.id))
        }
    }

    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> {
        // These are the same seven classes the when in navigateTo matches, listed in a different
        // order.
        return arrayOf(
            LongIdRef::class,
            LongStampParcel::class,
            LongIdParcel2::class,
            ClientsScreen::class,
            CustomerItemsScreen::class,
            DealScreen::class,
            RectBounds::class
        )
    }
}
