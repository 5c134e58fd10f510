/*
 * Backs a Conductor view pager with one page per feed filter, titling each page from the filter's
 * string resource and rooting each page's router at a FeedScreen for that filter.
 */
package feed.filter

import android.content.Context
import app.feed3.FeedScreen
import app.navigation.setRootScreen
import com.bluelinelabs.conductor.viewpager.RouterPagerAdapter
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import co.quateto.core.model.FeedKindFilter

class FeedFilterPagerAdapter(
    private val filters: List<FeedKindFilter>,
    private val context: Context,
    host: Controller
) : RouterPagerAdapter(host) {
    override fun getCount() = filters.size
    override fun getPageTitle(position: Int): CharSequence =
        context.getString(filters[position].titleRes)

    override fun configureRouter(router: Router, position: Int) {
        // Returning early keeps a router that already has a root from being given a second screen.
        if (router.hasRootController()) return
        router.setRootScreen(
            FeedScreen(filters[position])
        )
    }
}
