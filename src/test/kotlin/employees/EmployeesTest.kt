package employees

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.main.MainController
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The company's employee list, opened from the profile tab's company row, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class EmployeesTest {

    @After
    fun stopKoin() = org.koin.core.context.stopKoin()

    @Test
    fun companyRowOpensTheEmployeeList() {
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        app.idle()
        app.waitFor("company row") {
            app.views().firstOrNull { it is TextView && it.isShown && it.text.toString().startsWith("Компания") && it.parent is RecyclerView }
                ?: null.also { app.views().filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height / 2) } }
        }.let { var row = it; while (row.parent !is RecyclerView) row = row.parent as View; row.performClick() }
        app.idle()
        app.waitFor("employees screen") { app.activity.topScreen as? CompanyEmployeesScreen }
        // The seeded employees, as the stand-in's panel/employees serves them
        app.waitFor("Мария Иванова") { app.withText("Мария Иванова") }
        app.waitFor("Дмитрий Кузнецов") { app.withText("Дмитрий Кузнецов") }
    }
}
