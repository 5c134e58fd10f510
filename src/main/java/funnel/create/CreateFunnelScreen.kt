/*
 * Runs a funnel-creation screen whose list is driven by the view model's items flow, with a hook
 * for picking assigned users and a create button. Each items emission replaces the list source's
 * contents, and an events stream closes the screen or shows a toast. The create tap hides the
 * keyboard and runs the view model's createFunnel under a loading dialog.
 */
package funnel.create

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.attachment.field.AssignedUsersItem
import app.coroutines.collectIn
import app.dialogs.LoadingDialog
import app.feed.item.ButtonItem
import app.funnel2.R
import app.items3.DecoratedItem
import app.navigation.BaseScreen
import app.navigation.navigate
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import selectusers.SelectUsersFragment
import app.theme.R as ThemeR
import app.ui3.CloseAction
import app.ui3.ToastMessage
import app.ui4.hideKeyboard
import adapter.ItemAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter as ItemSource
import com.belbero.model.user.select.SelectionParameters
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class CreateFunnelScreen : BaseScreen() {

    private val viewModel by inject<CreateFunnelViewModel>()

    override fun createBinder() = bindLayout(R.layout.e) {
        bind<Toolbar>(R.id.q) { view.setNavigationOnClickListener { router.popController(this@CreateFunnelScreen) } }

        bind<RecyclerView>(R.id.l) {
            val itemsSource = ItemSource<DecoratedItem<*>>()
            viewModel.items.collectIn(mainScope) {
                itemsSource.set(it)
            }

            val layoutManager = LinearLayoutManager(view.context)
            val adapter = ItemAdapter<DecoratedItem<*>>()

            // With no item animator, each new item set is swapped in without change animations.
            view.itemAnimator = null
            view.layoutManager = layoutManager
            view.addItemDecoration(DecoratedItem.createItemDecoration())
            DecoratedItem.setDividerColor(ContextCompat.getColor(view.context, ThemeR.color.c))
            adapter.add(0, itemsSource)

            adapter.add(AssignedUsersItem.openAssignedHook {
                // Suspends until awaitUsers returns, so the list read below reflects the view
                // model's state after that call.
                viewModel.awaitUsers()

                // Uses the first AssignedUsersItem in the current list; if there is none, or its
                // value is null, the picker gets an empty id list.
                val users = viewModel.items.value
                    .filterIsInstance<AssignedUsersItem>()
                    .firstOrNull()?.value ?: emptyList()

                rootRouter.navigate(
                    SelectUsersFragment(
                        SelectionParameters.AddToFunnel(
                            users.map { it.id }
                        )
                    )
                )
            })

            adapter.add(ButtonItem.createClickHook { item ->
                createFunnel(this, item)
            })
            view.adapter = adapter
        }

        // Event types other than CloseAction and ToastMessage are ignored.
        mainScope.launch {
            viewModel.events.collect {
                when (it) {
                    is CloseAction -> router.popController(this@CreateFunnelScreen)
                    is ToastMessage -> it.show(this@CreateFunnelScreen.view)
                }
            }
        }
    }

    private fun createFunnel(context: Context, item: ButtonItem) = mainScope.launch {
        // Disabling the button first stops repeat taps from starting another create while this one
        // runs; nothing here turns it back on.
        item.enabled.value = false

        view?.hideKeyboard()

        LoadingDialog.withLoading(context) {
            viewModel.createFunnel()
        }
    }
}
