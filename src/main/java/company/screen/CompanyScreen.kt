/*
 * Inflates the company layout and makes the toolbar's back arrow pop this controller off the
 * router. It fills a view pager with two child screens, and the tab strip follows that pager.
 */
package company.screen

import androidx.viewpager.widget.ViewPager
import app.navigation.NavScreen
import app.navigation.ScreenPagerAdapter
import co.quateto.gap.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import company.settings.CompanySettingsScreen
import employees.CompanyEmployeesScreen

/**
 * The company, opened from the profile's company row: its employees and its settings as two tabs
 * that share one [CompanyViewModel] scope.
 */
class CompanyScreen : NavScreen() {

    override fun createBinder(): ScreenBinder =
        bindLayout(R.layout.screen_company) { view ->
            view.findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { router.popCurrentController() }
            val viewPager = view.findViewById<ViewPager>(R.id.viewPager)
            // Pages are added in tab order, employees first and settings second; each lambda is a
            // factory handed to the adapter, not a screen built here.
            viewPager.adapter = ScreenPagerAdapter(this@CompanyScreen, context) {
                addPage(R.string.entity_type_employees_multiple) { CompanyEmployeesScreen() }
                addPage(R.string.profile_group_settings) { CompanySettingsScreen() }
            }
            // Runs after the adapter is set, because the tab layout takes its tabs and titles from
            // the pager's adapter at this call.
            view.findViewById<TabLayout>(R.id.tabs).setupWithViewPager(viewPager)
        }
}
