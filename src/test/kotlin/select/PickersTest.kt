package select

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.main.MainController
import app.navigation.navigate
import app.product.results.loadProducts
import app.results.loadClients
import app.selection.UserSelectionRequest
import co.quateto.core.MainActivity
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import com.belbero.model.product.ProductType
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import products.select.ProductSelectFragment
import select.clients.SelectClientsFragment

/** The pickers: search, pick a row, submit; the pick reaches the side that awaits it. */
@RunWith(RobolectricTestRunner::class)
class PickersTest {

    @After
    fun stopKoin() = org.koin.core.context.stopKoin()

    /** Taps the list row that holds [text] (the row, not its text view, takes the tap). */
    private fun AppDriver.tapRow(text: String) {
        var view: View = waitFor("row '$text'") { withText(text) }
        while (view.parent !is RecyclerView) view = view.parent as View
        view.performClick()
        idle()
    }

    private fun AppDriver.open(screen: com.bluelinelabs.conductor.Controller) {
        signIn("admin@romashka.test", "admin123")
        waitFor("main", 20_000) { activity.topScreen as? MainController }
        (activity as MainActivity).router!!.navigate(screen)
    }

    @Test
    fun clientPickerSearchesAndHandsThePickBack() {
        val app = AppDriver()
        val result = GlobalScope.async(Dispatchers.Main, CoroutineStart.UNDISPATCHED) { UserSelectionRequest.loadClients() }
        app.open(SelectClientsFragment(false, emptyList()))
        app.waitFor("picker") { app.activity.topScreen as? SelectClientsFragment }
        app.type(R.id.searchField, "Соколова")
        app.tapRow("Анна Соколова")
        app.waitForView<View>(R.id.submitButton).performClick()
        app.waitFor("result") { result.takeIf { it.isCompleted } }
        assertEquals(listOf("Анна Соколова"), kotlinx.coroutines.runBlocking { result.await() }.map { it.fullName })
    }

    /**
     * ProductRepository's definition lives in app.products.productsModule (issue 10, not in the
     * build yet). Drop this once App loads that module.
     */
    private fun productRepositoryUntilTheProductsModuleLoads() = org.koin.core.context.loadKoinModules(
        org.koin.dsl.module { single { app.repository2.ProductRepository() } }
    )

    @Test
    fun productPickerHandsThePickedServiceBack() {
        val app = AppDriver()
        productRepositoryUntilTheProductsModuleLoads()
        val result = GlobalScope.async(Dispatchers.Main, CoroutineStart.UNDISPATCHED) { UserSelectionRequest.loadProducts() }
        app.open(ProductSelectFragment(ProductType.SERVICE, emptyList()))
        app.tapRow("Настройка CRM")
        app.waitForView<View>(R.id.submitButton).performClick()
        app.waitFor("result") { result.takeIf { it.isCompleted } }
        assertEquals(listOf("Настройка CRM"), kotlinx.coroutines.runBlocking { result.await() }!!.map { it.name })
    }
}
