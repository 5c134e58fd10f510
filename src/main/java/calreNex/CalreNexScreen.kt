package calreNex

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.blocking.SplashScreen
import app.feed.item.AdminEmployeeItem
import app.items3.DecoratedItem
import app.navigation.NavScreen
import app.navigation.replaceRoot
import app.res.Colors
import app.res.Id
import app.res.Layout
import app.ui.binding.LifecycleViewBinder
import app.ui.binding.bindTextFromView
import app.ui3.CloseAction
import com.google.android.material.appbar.MaterialToolbar
import adapter.b_2
import jh.a_2
import kotlinx.coroutines.launch

class CalreNexScreen : NavScreen() {

    // ── ViewModel delegate ────────────────────────────────────────────────────

    private val viewModel: CalreNexViewModel by lazy {
        // The view model comes from the root Koin scope, so the listener attached here is what
        // calls cancelAll on it.
        getKoin().scopeRegistry.rootScope.get<CalreNexViewModel>()
            .apply {
                this@CalreNexScreen.l(object : v9.d_2.e_2() {
                    override fun k(controller: v9.d_2) { cancelAll() }
                })
            }
    }

    // ── Binder ────────────────────────────────────────────────────────────────

    override fun onBind(): ScreenBinder = bindLayout(Layout.ADMIN_COMPANIES) { view ->
        val searchEditText = view.findViewById<EditText>(Id.SEARCH)
        bindTextFromView(LifecycleViewBinder(searchEditText, this@CalreNexScreen), viewModel.getSearchQuery(), true)

        val toolbar: Toolbar = view.findViewById<MaterialToolbar>(Id.TOOLBAR)
        toolbar.setNavigationOnClickListener { N().K() }

        val recyclerView = view.findViewById<RecyclerView>(Id.RECYCLER)
        val itemManager = LinearLayoutManager(recyclerView.getContext())
        recyclerView.setItemAnimator(null)
        recyclerView.setLayoutManager(itemManager)
        recyclerView.i(DecoratedItem.createItemDecoration())
        DecoratedItem.setDividerColor(androidx.core.content.a_2.d(recyclerView.getContext(), Colors.DIVIDER))

        val adapter = a_2<DecoratedItem<*>>()
        adapter.S(object : mh.a_2<DecoratedItem<*>>() {
            override fun a(viewHolder: RecyclerView.ViewHolder): View? {
                // The class check is exact, so subclasses of the holder get no sign-in hook.
                // Returning null attaches no click handler to other rows.
                if (viewHolder.javaClass == AdminEmployeeItem.AdminEmployeeViewHolder::class.java) {
                    return (viewHolder as AdminEmployeeItem.AdminEmployeeViewHolder).itemView.findViewById<Button>(Id.SIGN_IN)
                }
                return null
            }

            override fun c(v: View, position: Int, fastAdapter: b_2<DecoratedItem<*>>, item: DecoratedItem<*>) {
                // The cast depends on only AdminEmployeeItem rows exposing the sign-in button.
                val employee = (item as AdminEmployeeItem).employee
                screenScope.launch {
                    val action = viewModel.logout(employee.token, employee.id)
                    // Only a CloseAction result resets navigation to the splash screen. Any other
                    // result leaves this screen in place.
                    if (action is CloseAction) {
                        rootRouter.replaceRoot(SplashScreen(null))
                    }
                }
            }
        })
        viewModel.getCompanies().i(this@CalreNexScreen) { companies ->
            adapter.M0(companies ?: emptyList<DecoratedItem<*>>())
        }
        recyclerView.setAdapter(adapter)
    }
}
