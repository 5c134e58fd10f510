/*
 * Pager adapter in which each page owns a child router. Each router's root screen is built from a
 * stored factory the first time Conductor configures that page. Pages are declared in the init
 * block, with titles taken from string resources.
 */
package app.navigation

import android.content.Context
import androidx.annotation.StringRes
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.viewpager.RouterPagerAdapter

open class ScreenPagerAdapter(
    host: Controller,
    private val context: Context,
    initializeBlock: ScreenPagerAdapter.() -> Unit
) : RouterPagerAdapter(host) {

    private val pages = mutableListOf<PageEntry>()

    init {
        // Runs after pages is initialized because of declaration order, so addPage calls inside
        // the block are valid.
        initializeBlock()
    }

    fun addPage(
        @StringRes titleRes: Int,
        isAlreadyInitializing: Boolean = false,
        factory: () -> NavScreen
    ) {
        pages += PageEntry(titleRes, factory)
        // Pages added after construction need isAlreadyInitializing = true so the pager learns the
        // new count.
        if (isAlreadyInitializing) notifyDataSetChanged()
    }

    override fun getCount(): Int = pages.size

    override fun configureRouter(router: Router, position: Int) {
        // A restored router already has its root, so the factory is not called again.
        if (!router.hasRootController()) {
            router.setRoot(RouterTransaction.with(pages[position].factory.invoke()))
        }
    }

    fun getPageController(position: Int): Controller? =
        getRouter(position)?.backstack?.firstOrNull()?.controller

    @StringRes
    fun getPageTitleRes(position: Int): Int = pages[position].titleRes

    override fun getPageTitle(position: Int): String = context.getString(pages[position].titleRes)

    private class PageEntry(
        @StringRes val titleRes: Int,
        val factory: () -> NavScreen
    )
}
