package calreNex

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.main.MainController
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The support panel: a support account's company (one the profile menu allows) finds a company and signs in as its employee. */
@RunWith(RobolectricTestRunner::class)
class AdminTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /**
     * app.files.FileStorage is one object per process and keeps what it first resolved from Koin.
     * Signing in as the employee logs out, which uses it first here: it would keep this test's file
     * store for every later test in the JVM (FilesTest's "remove all" then empties a store no one
     * reads). Its two lookups are made afresh, so the next test's Koin answers them.
     */
    @After
    fun fileStorageForgetsThisTestsKoin() {
        val unset = Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null)
        val lookups = mapOf<String, () -> Any>(
            "context\$delegate" to { org.koin.core.context.GlobalContext.get().get<android.content.Context>() },
            "repository\$delegate" to { org.koin.core.context.GlobalContext.get().get<storage.LocalFileDataStore>() },
        )
        for ((name, lookup) in lookups) {
            val lazy = app.files.FileStorage::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)
            lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }.set(lazy, lookup)
            lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, unset)
        }
    }

    @Test
    fun supportFindsACompanyAndSignsInAsAnEmployee() {
        val app = AppDriver()
        app.signIn("support@quateto.test", "support123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        app.idle()
        app.tapRow(app.activity.getString(R.string.profile_section_admin), nested = true)
        app.waitFor("admin panel") { app.activity.topScreen as? CalreNexScreen }

        app.type(R.id.search, "Ромашка")
        // The search waits for a second of quiet typing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        // The company row tells its id and ban (none here), no "null".
        assertEquals("ID 1 · ", app.waitFor("company row") { app.activity.findViewById<TextView>(R.id.companyDetails) }.text.toString())
        val row = app.waitFor("employee row") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            app.views().firstOrNull { it is TextView && it.isShown && it.text.toString() == "Алексей Смирнов" }
                ?.let { var v: View = it; while (v.parent !is RecyclerView) v = v.parent as View; v }
        }
        row.findViewById<View>(R.id.signIn).performClick()
        app.idle()

        // Signed in again as the employee: the profile tab shows him
        app.waitFor("main again", 20_000) { (app.activity.topScreen as? MainController)?.takeIf { app.withText("Служба Поддержки") == null } }
        app.activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        app.idle()
        app.waitFor("Алексей's profile") { app.views().firstOrNull { it is TextView && it.isShown && it.text.toString().contains("Алексей") } }
    }
}
