/*
 * Shows a toolbar with a back action above a ViewPager of two tab screens, linked to a TabLayout.
 * The pager adapter is built with TabsConfigurer, which registers the pages in order, so the first
 * tab holds FirstTabScreen and the second holds SecondTabScreen.
 */
package app.tabs

import androidx.viewpager.widget.ViewPager
import app.firsttab.FirstTabScreen
import app.navigation.NavScreen
import app.navigation.ScreenPagerAdapter
import app.secondtab.SecondTabScreen
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout

class TabbedFragment: NavScreen() {

    override fun createBinder(): ScreenBinder {
        return bindLayout(R.layout.screen_tabs) { view ->
            val tb2 = view.findViewById<MaterialToolbar>(R.id.toolbar)
            tb2.setNavigationOnClickListener { navigator.goBack() }
            view.findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.tabs_title)

            val vp = view.findViewById<ViewPager>(R.id.viewPager)
            vp.adapter = ScreenPagerAdapter(this@TabbedFragment, context, TabsConfigurer)
            val tl = view.findViewById<TabLayout>(R.id.tabLayout)
            // Linking after the adapter is set lets the TabLayout build its tabs from the
            // adapter's pages.
            tl.setupWithViewPager(view.findViewById<ViewPager>(R.id.viewPager))
        }
    }

    /**
     * Declared as an object, it holds no state and captures no screen instance.
     */
    private object TabsConfigurer : (ScreenPagerAdapter) -> Unit {

        override fun invoke(tabAdapter: ScreenPagerAdapter) {

            with(tabAdapter) {
                addPage(R.string.first_tab){
                    FirstTabScreen()
                }
                addPage(R.string.second_tab){
                    SecondTabScreen()
                }
            }
        }
    }
}
