/*
 * Shows products and services as two tabs of one pager under a toolbar with back navigation and
 * search. The search box reads and writes the query on a view model taken from a scope keyed to
 * this screen. The floating button opens the create screen for the type of whichever tab is
 * showing. Tab switches are reported to analytics by position.
 */
package app.products.screen

import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.analytics.PageSelectedListener
import app.navigation.NavScreen
import app.navigation.ScreenPagerAdapter
import app.navigation.navigate
import app.products.R
import app.products.create.CreateProductScreen
import app.navigation.scopeOf
import app.ui4.addSearchMenuItem
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import co.quateto.core.ui.view.FabPageChangeListener
import com.belbero.model.product.ProductType
import org.koin.core.qualifier.named

class ProductsTabsScreen : NavScreen() {

    /**
     * Lazy, so the view model is first resolved when the binder wires the search item, which reads
     * its current query.
     */
    private val presenter by lazy { scopeOf(this, ProductsViewModel::class.java.name, named(ProductsViewModel::class.java.name)).get<ProductsViewModel>() }

    override fun createBinder(): ScreenBinder =
        bindLayout(R.layout.screen_products_tabs) { view ->
            val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
            val viewPager = view.findViewById<ViewPager>(R.id.viewPager)
            val createButton = view.findViewById<FloatingActionButton>(R.id.createButton)
            val tabs = view.findViewById<TabLayout>(R.id.tabs)

            toolbar.apply {

                setNavigationOnClickListener { router.popCurrentController() }

                menu.addSearchMenuItem(
                    context,
                    onNewQuery = { presenter.setQuery(it) },
                    text = presenter.currentQuery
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
                addOnPageChangeListener(
                    PageSelectedListener(currentItem, PageAnalyticsTracker)
                )
            }

            createButton
                .setOnClickListener {

                    // The cast holds because PagerAdapterConfigurer adds only ProductsScreen
                    // pages; a page of another type would make this click throw.
                    val productsScreen =
                        pagerAdapter.getPageController(viewPager.currentItem) as ProductsScreen

                    rootRouter.navigate(CreateProductScreen(productsScreen.type))
                }

            tabs.setupWithViewPager(viewPager)
        }

    /**
     * The order of addPage calls fixes the positions: products is page 0 and services is page 1,
     * which PageAnalyticsTracker relies on.
     */
    object PagerAdapterConfigurer : (ScreenPagerAdapter) -> Unit {

        override fun invoke(adapter: ScreenPagerAdapter) {
            with(adapter) {

                addPage(R.string.products) { ProductsScreen(ProductType.PRODUCT) }

                addPage(R.string.services) { ProductsScreen(ProductType.SERVICE) }
            }
        }
    }

    // Reports which tab the user switched to
    object PageAnalyticsTracker : (Int) -> Unit {

        override fun invoke(position: Int) {

            // Any position other than 0 or 1 matches no branch, so nothing is tracked.
            when(position) {
                0 -> AnalyticsTracker.track(AnalyticsEvent.PRODUCTS_OPENED)
                1 -> AnalyticsTracker.track(AnalyticsEvent.SERVICES_OPENED)
            }
        }
    }
}
