/*
 * Maps products deeplinks onto screens. navigateTo picks a screen by the deeplink's runtime type
 * and pushes it with the navigate extension, and getDeeplinkTypes reports which types it accepts.
 */
package app.products

import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.parcel.FlagParcel
import app.parcel.LongValueParcel2
import app.parcel.ProductTypeFlag
import app.product.viewmodel.ProductHostScreen
import app.products.create.CreateProductScreen
import app.products.screen.ProductsTabsScreen
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

class ProductsDeeplinkHandler : DeeplinkNavigator {
    override fun navigateTo(router: Router, deeplink: Deeplink) {
        // The when has no else branch, so a deeplink of any other type does nothing.
        when (deeplink) {
            is FlagParcel -> {
                router.navigate(ProductsTabsScreen())
            }

            is LongValueParcel2 -> {
                router.navigate(ProductHostScreen(deeplink.value))
            }

            is ProductTypeFlag -> {
                router.navigate(CreateProductScreen(deeplink.productType, deeplink.active))
            }
        }
    }

    /**
     * Keep this list in step with the branches of navigateTo above.
     */
    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> = arrayOf(FlagParcel::class, LongValueParcel2::class, ProductTypeFlag::class)
}
