package app.products.screen

import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.analytics.PageSelectedListener
import app.navigation.NavScreen
import app.navigation.ScreenPagerAdapter
import app.navigation.navigate
import app.products.R
import app.products.create.CreateProductScreen
import app.ui.addSearchMenuItem
import co.quateto.core.ui.view.FabPageChangeListener
import com.belbero.model.product.ProductType
import kotlinx.android.synthetic.main.screen_products_tabs.*

class ProductsTabsScreen : NavScreen() {

    private val presenter by viewModel<ProductsViewModel, ProductsTabsScreen>()

    override fun createBinder(): ScreenBinder =
        bindLayout(R.layout.screen_products_tabs) {

            toolbar.apply {

                setNavigationOnClickListener { N().K() }

                menu.addSearchMenuItem(
                    context,
                    query = presenter.getCurrentQuery(),
                    onSearch = { presenter.setQuery(it) }
                )
            }

            val pagerAdapter = ScreenPagerAdapter(this@ProductsTabsScreen, context, PagerAdapterConfigurer)

            viewPager.apply {

                this.adapter = pagerAdapter
                addOnPageChangeListener(FabPageChangeListener(
                    this,
                    createButton,
                    { true }
                ))
                // currentItem is read once here, when the layout is bound.
                addOnPageChangeListener(
                    PageSelectedListener(currentItem, PageAnalyticsTracker)
                )
            }

            createButton
                .setOnClickListener {

                    // The cast holds only because PagerAdapterConfigurer adds nothing but
                    // ProductsScreen pages; adding a page of another type would make this click
                    // throw ClassCastException.
                    val productsScreen =
                        pagerAdapter.getPageController(viewPager.currentItem) as ProductsScreen

                    rootRouter.navigate(CreateProductScreen(productsScreen.type))
                }

            tabs.setupWithViewPager(viewPager)
        }

    object PagerAdapterConfigurer : (ScreenPagerAdapter) -> Unit {

        override fun invoke(adapter: ScreenPagerAdapter) {
            with(adapter) {

                // Page order sets the tab index that PageAnalyticsTracker maps to events.
                addPage(R.string.products) { ProductsScreen(ProductType.PRODUCT) }

                addPage(R.string.services) { ProductsScreen(ProductType.SERVICE) }
            }
        }
    }

    // Reports which tab the user switched to
    object PageAnalyticsTracker : (Int) -> Unit {

        override fun invoke(position: Int) {

            // Positions 0 and 1 follow the addPage order in PagerAdapterConfigurer, so reordering
            // tabs there changes which event fires; any other position is tracked by nothing.
            when(position) {
                0 -> AnalyticsTracker.track(AnalyticsEvent.PRODUCTS_OPENED)
                1 -> AnalyticsTracker.track(AnalyticsEvent.SERVICES_OPENED)
            }
        }
    }
}
