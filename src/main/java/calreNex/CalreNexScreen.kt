/*
 * Shows the list from viewModel.companies with a search field whose text is bound into
 * viewModel.searchQuery. Each employee row's sign-in button calls viewModel.logout with that
 * employee's token and id. When logout returns CloseAction, the root router is reset to a
 * SplashScreen. The view model is taken from Koin on first use, and the companies LiveData feeds a
 * FastItemAdapter.
 */
package calreNex

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.blocking.SplashScreen
import app.feed.item.AdminEmployeeItem
import app.items3.DecoratedItem
import app.navigation.NavScreen
import app.navigation.setRootScreen
import app.res.ColorIds
import app.res.Id
import app.res.Layout
import app.ui.binding.LifecycleViewBinder
import app.ui.binding.bindTextFromView
import app.ui3.CloseAction
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import kotlinx.coroutines.launch

class CalreNexScreen : NavScreen() {

    // ── ViewModel delegate ────────────────────────────────────────────────────

    private val viewModel: CalreNexViewModel by lazy {
        getKoin().get<CalreNexViewModel>()
            .apply {
                this@CalreNexScreen.addLifecycleListener(object : Controller.LifecycleListener() {
                    override fun postDestroy(controller: Controller) { cancelAll() }
                })
            }
    }

    // ── Binder ────────────────────────────────────────────────────────────────

    override fun createBinder(): ScreenBinder = bindLayout(Layout.ADMIN_COMPANIES) { view ->
        val searchEditText = view.findViewById<EditText>(Id.SEARCH)
        LifecycleViewBinder(searchEditText, this@CalreNexScreen).bindTextFromView(viewModel.searchQuery, true)

        val toolbar: Toolbar = view.findViewById<MaterialToolbar>(Id.TOOLBAR)
        toolbar.setNavigationOnClickListener { router.handleBack() }

        val recyclerView = view.findViewById<RecyclerView>(Id.RECYCLER)
        val itemManager = LinearLayoutManager(recyclerView.getContext())
        // With item animations off, each adapter.set redraws the list without animating changed
        // rows.
        recyclerView.setItemAnimator(null)
        recyclerView.setLayoutManager(itemManager)
        recyclerView.addItemDecoration(DecoratedItem.createItemDecoration())
        // The divider color is set through DecoratedItem itself, not on this recycler's
        // decoration.
        DecoratedItem.setDividerColor(ContextCompat.getColor(recyclerView.getContext(), ColorIds.DIVIDER))

        val adapter = FastItemAdapter<DecoratedItem<*>>()
        adapter.addEventHook(object : ClickEventHook<DecoratedItem<*>>() {
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                // Compares the exact class, so the hook attaches only to the sign-in button of
                // AdminEmployeeViewHolder, not its subclasses; other rows get no click listener.
                if (viewHolder.javaClass == AdminEmployeeItem.AdminEmployeeViewHolder::class.java) {
                    return (viewHolder as AdminEmployeeItem.AdminEmployeeViewHolder).itemView.findViewById<Button>(Id.SIGN_IN)
                }
                return null
            }

            override fun onClick(v: View, position: Int, fastAdapter: FastAdapter<DecoratedItem<*>>, item: DecoratedItem<*>) {
                // Relies on only AdminEmployeeViewHolder buttons being hooked; a click on another
                // item type would throw ClassCastException here.
                val employee = (item as AdminEmployeeItem).employee
                mainScope.launch {
                    val action = viewModel.logout(employee.token, employee.id)
                    // Any other result leaves the screen unchanged.
                    if (action is CloseAction) {
                        rootRouter.setRootScreen(SplashScreen(null))
                    }
                }
            }
        })
        viewModel.companies.observe(this@CalreNexScreen) { companies ->
            adapter.set(companies ?: emptyList<DecoratedItem<*>>())
        }
        recyclerView.setAdapter(adapter)
    }
}
