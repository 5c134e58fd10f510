/*
 * Shows a scope's clients in a RecyclerView and switches between the list, empty and loading views
 * from one shared list state. The view model is fetched lazily from a Koin scope keyed by the
 * screen argument, and the list binding, click handling and press hook all go through it. Tapping
 * a ContactItem routes to a call target for that client, while pressing one opens an action sheet
 * whose action asks the view model to detach that client.
 */
package app.organization.screen

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemAdapter
import app.callrecord.ClientCallTarget
import dialog.ActionSheetDialog
import app.inbox2.ContactItem
import app.items3.ListItem
import app.items3.ListItemDecoration
import app.items3.bindItems
import app.modules.ButtonIds
import app.modules.LayoutIds
import app.modules.StringIds
import app.modules.ViewIds
import app.navigation.NavScreen
import app.parcel.ListState
import org.koin.core.qualifier.named
import app.res.ColorUtils
import app.res.Colors
import com.bluelinelabs.conductor.Controller
import app.ui.binding.visibleIf

/**
 * Screen listing the clients of a scope; a client can be opened or detached.
 */
class ListScreenFragment(scopeId: String) : NavScreen(bundleOf("ARG_SCOPE_ID" to scopeId)) {
    // Resolved from the scope with this id; a scope created here is closed together with this screen.
    private val viewModel: AppHelper by run {
        // The qualifier is the class name of AppHelper and is only used if the scope has to be
        // created.
        val qualifier = named(AppHelper::class.java.name)
        lazy {
            // This check and the listener registration run on first access of viewModel, not at
            // construction, so a scope that already exists then is never closed by this screen.
            if (getKoin().getScopeOrNull(scopeId) == null) {
                addLifecycleListener(object : Controller.LifecycleListener() {
                    override fun postDestroy(controller: Controller) {
                        getKoin().getScopeOrNull(scopeId)?.close()
                    }
                })
            }
            getKoin().getOrCreateScope(scopeId, qualifier)
                .get<AppHelper>(AppHelper::class, null, null)
        }
    }

    /**
     * Used when the screen is rebuilt from saved arguments; the scope id is read back from the
     * same key the primary constructor writes.
     */
    constructor(bundle: Bundle) : this(bundle.getString("ARG_SCOPE_ID") ?: "")

    override fun createBinder(): ScreenBinder {
        return bindLayout(LayoutIds.screen) { _ ->
            bind<RecyclerView>(ViewIds.list) {
                val layoutManager = LinearLayoutManager(view.context)
                view.itemAnimator = null
                view.layoutManager = layoutManager

                // The divider color is resolved through the view's context before being passed to
                // the item decoration.
                val primary: Int = Colors.divider
                val context = view.context

                val dividerColor: Int =
                    ColorUtils.getColor(primary, context)

                view.addItemDecoration(ListItemDecoration(context, dividerColor))

                val adapter = ItemAdapter<ListItem<*>>()
                // Only ContactItem clicks return true to mark the click handled; any other item
                // type returns false.
                adapter.onClickListener = { _, _, item, _ ->
                    when (item) {
                        is ContactItem -> {
                            handleItemAction(
                                ClientCallTarget(item.id),
                                router
                            )
                            true
                        }

                        else -> false
                    }
                }

                // A press on a contact opens the confirmation sheet using the layout's context.
                adapter.addEventHook(ContactItem.itemPressHook { item ->
                    openConfirmDialog(this@bindLayout.context, item)
                })

                view.adapter = adapter

                // The same listViewModel feeds the items here and the state checks for all three
                // views below.
                viewModel.listViewModel().bindItems(view, adapter)

                // Each of the three views checks a different ListState value, so the list, empty
                // and loading views never show at once.
                visibleIf(viewModel.listViewModel().state()) { listState ->
                    listState == ListState.LIST
                }

            }

            bind<View>(ViewIds.empty) {
                visibleIf(viewModel.listViewModel().state()) { listState ->
                    listState == ListState.EMPTY
                }
            }

            bind<View>(ViewIds.loading) {
                visibleIf(viewModel.listViewModel().state()) { listState ->
                    listState == ListState.LOADING
                }
            }
        }
    }

    private fun openConfirmDialog(context: Context, item: ContactItem) {
        val screen = ActionSheetDialog(context, true) { }
        screen.setTitleText(StringIds.detachClientTitle)
        // Choosing the action detaches the pressed item's id through the view model.
        screen.addActionRes(ButtonIds.detachIcon, StringIds.detachClient) {
            viewModel.detachClient(item.id)
        }
        if (screen.hasActions()) {
            screen.show()
        }
    }
}
