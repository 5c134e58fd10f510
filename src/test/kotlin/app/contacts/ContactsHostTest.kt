package app.contacts

import android.view.View
import app.main.MainController
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The contacts host opened from the profile menu: its clients and organizations tabs. */
@RunWith(RobolectricTestRunner::class)
class ContactsHostTest {

    @After
    fun stopKoin() = org.koin.core.context.stopKoin()

    @Test
    fun profileMenuOpensContactsWithClientsAndOrganizations() {
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        app.tap(app.activity.getString(R.string.profile_section_contacts))
        app.waitFor("contacts host") { app.activity.topScreen as? ContactsHostScreen }
        app.waitFor("a seeded client") { app.withText("Анна Соколова") }
        // A tab's title is a TextView inside the tab view that takes the tap.
        val organizationsTab = app.waitFor("tab") { app.withText(app.activity.getString(R.string.pager_title_organizations)) }
        (organizationsTab.parent as View).performClick()
        // Organizations that earlier tests created may stand above it: the lists scroll on until it shows.
        app.waitFor("a seeded organization") {
            app.withText("ООО «Вектор»")
                ?: null.also { app.views().filterIsInstance<androidx.recyclerview.widget.RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height / 2) } }
        }
        app.screenshot("contacts-organizations")
    }
}
