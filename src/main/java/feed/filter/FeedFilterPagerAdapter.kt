package feed.filter

import android.content.Context
import app.feed3.FeedScreen
import app.navigation.setRootScreen
import app.pager.RouterPagerAdapter
import app.router.RootRouter
import app.router.Router
import co.quateto.core.model.FeedKindFilter

class FeedFilterPagerAdapter(
    private val filters: List<FeedKindFilter>,
    private val context: Context,
    host: Router
) : RouterPagerAdapter(host) {
    /**
     * One page per filter, so each position indexes filters directly for both title and screen.
     */
    override fun getCount() = filters.size
    override fun getPageTitle(position: Int): CharSequence =
        context.getString(filters[position].titleRes)

    override fun instantiateItem(router: RootRouter, position: Int) {
        // A router that already has a root keeps its screen instead of getting a new one.
        if (router.hasRoot()) return
        router.setRootScreen(
            FeedScreen(filters[position])
        )
    }
}
