/*
 * Registers the products feature with Koin: two view models are scoped under their class names,
 * creation view models are built per request, and the deeplink handler and repository are
 * singletons.
 */
package app.products

import app.navigation.DeeplinkNavigator
import app.product.viewmodel.ProductViewModel
import app.products.create.CreateProductViewModel
import app.products.screen.ProductsViewModel
import app.repository2.ProductRepository
import com.belbero.model.product.ProductType
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose

// Each scoped view model is cleared when its scope closes.
val productsModule = module {
    scope(named(ProductsViewModel::class.java.name)) {
        scoped { ProductsViewModel() }.onClose { it?.cancelAll() }
    }
    scope(named(ProductViewModel::class.java.name)) {
        scoped { (id: Long) -> ProductViewModel(id) }.onClose { it?.cancelAll() }
    }
    // Parameters are positional, with type first and then active.
    factory { (type: ProductType, active: Boolean) -> CreateProductViewModel(type, active) }

    // The qualifier tells this navigator apart from the user ones.
    single<DeeplinkNavigator>(named("products")) {
        ProductsDeeplinkHandler()
    }

    single { ProductRepository() }
}
