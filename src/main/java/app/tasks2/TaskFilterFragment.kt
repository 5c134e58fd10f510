/*
 * A Conductor screen that shows one filtered tab of tasks. The tasks come from a TasksViewModel
 * held in a Koin scope keyed by the chat id. The filter and chat id are written into the bundle,
 * so the bundle constructor can rebuild the same screen. The binder finds the tab that matches the
 * filter, attaches a FastAdapter list to it, and switches the list, empty and progress views from
 * that tab's load state. Item events either go back to the view model (state switch, due date) or
 * navigate through rootRouter.
 */
package app.tasks2

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.binding.bindOnRefresh
import app.ui.binding.bindRefreshing
import app.callrecord.ClientCallTarget
import co.quateto.core.model.SubTypeChat
import co.quateto.core.model.Task
import com.bluelinelabs.conductor.Controller
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.belbero.ui.views.EmptyView
import app.coroutines.collectTagged
import dialog.ActionSheetDialog
import app.feed.item.ActionItem
import app.feed.item.DateHeaderItem2
import app.feed.item.TaskItem
import app.items3.DecoratedItem
import kotlinx.coroutines.launch
import app.navigation.NavScreen
import org.joda.time.LocalTime
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import app.parcel.EntityLink
import app.parcel.ListState
import app.parcel.TaskDraft
import app.parcel.TimestampHolder
import resources.AppHelper
import app.chatKeyChat
import resources.ItemDrawables
import resources.ItemLayouts
import resources.ViewIds
import app.tasks.TaskFilter
import theme.ThemeColors
import app.ui4.pickDateTime
import app.ui4.setEmptyState

class TaskFilterFragment(private val filter: TaskFilter, private val chatId: Long) : NavScreen(bundleOf(
    "FILTER" to filter.name, "CHAT_ID" to chatId)) {

    /**
     * Several screens for the same chat share this key, so they resolve the same view model scope.
     */
    private val presenterKey = chatKeyChat(chatId)
    private val namedKey = named(TasksViewModel::class.java.name)
    private val presenter = lazy {
        // The close listener is added only when the scope does not exist yet at first access. So
        // only the controller that creates the scope closes it in postDestroy, and screens that
        // join an existing scope leave it open.
        if (getKoin().getScopeOrNull(presenterKey) == null) {
            // The presenter scope is closed through the controller lifecycle
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(presenterKey)?.close()
                }
            })
        }
        // Returns the existing scope if there is one, otherwise creates it under the view model's
        // qualifier. The view model is then resolved with chatId as its parameter.
        val pinScope = getKoin().getOrCreateScope(presenterKey, namedKey)
        pinScope.get<TasksViewModel> { parametersOf(chatId) }
    }

    /**
     * A missing CHAT_ID falls back to -1, the same value the item menu check treats as "outside a
     * chat". The FILTER string must match a TaskFilter name, or valueOf throws.
     */
    constructor(bundle: Bundle) : this(
        TaskFilter.valueOf(bundle.getString("FILTER") ?: ""), bundle.getLong("CHAT_ID", -1))

    companion object

    private fun getPresenter() = presenter.value


    /**
     * Builds an action sheet for one task. "Open" is always added; editing, chat and client
     * actions depend on the task's fields. The dialog callback passes its value to the item's
     * updateTint.
     */
    private fun showTaskMenu(context: Context, item: TaskItem) {
        val task = item.task
        val dialog = ActionSheetDialog(context, true) { item.updateTint(context, it) }

        dialog.setTitleText(AppHelper.taskActions)
        dialog.addAction(ItemDrawables.openTask, AppHelper.openTask) {
            navigateTo(TimestampHolder(task.id), rootRouter)
        }

        if (task.editable) {
            dialog.addAction(ItemDrawables.editDueDate, AppHelper.editDueDate) {
                editDueAt(task)
            }
        }

        // Only DISCUSSION and DEAL chats get an action. Both open the chat id through EntityLink,
        // and every other chat type adds nothing.
        task.chatId?.let { chatId ->
            when (task.chatType) {
                SubTypeChat.DISCUSSION -> dialog.addAction(
                    ItemDrawables.discussion, AppHelper.openDiscussion) {
                    navigateTo(EntityLink(chatId), rootRouter)
                }
                SubTypeChat.DEAL -> dialog.addAction(ItemDrawables.deal, AppHelper.openDeal) {
                    navigateTo(EntityLink(chatId), rootRouter)
                }
                else -> {}
            }
        }

        task.clientId?.let { clientId ->
            dialog.addAction(ItemDrawables.client, AppHelper.openClient) {
                navigateTo(ClientCallTarget(clientId), rootRouter)
            }
        }

        // The sheet is shown only if at least one action was added.
        if (dialog.hasActions()) {
            dialog.show()
        }
    }

    /**
     * Does nothing unless the activity is an AppCompatActivity. The coroutine suspends on the
     * date-time picker and then sends the picked value to the view model for this task id.
     */
    private fun editDueAt(task: Task) {
        (activity as? AppCompatActivity)?.supportFragmentManager?.let { manager ->
            mainScope.launch {
                val dueDate = manager.pickDateTime(task.dueAt)
                getPresenter().updateDueDate(task.id, dueDate)
            }
        }
    }

    override fun createBinder() = createLayoutBinder(ItemLayouts.tasks) { rootView ->
        val tab = getPresenter().tabs.firstOrNull { it.first == filter }?.second
        if (tab != null) {
            bindView<RecyclerView>(ViewIds.list) {
                val manager = LinearLayoutManager(view.context)
                view.itemAnimator = null
                view.layoutManager = manager
                view.addItemDecoration(DecoratedItem.createItemDecoration())
                DecoratedItem.setDividerColor(
                    ContextCompat.getColor(view.context, ThemeColors.divider))
                val adapter = FastAdapter<DecoratedItem<*>>()
                adapter.addEventHook(TaskItem.createBinding({ id, checked ->
                    getPresenter().switchState(id, checked)
                }, { task ->
                    navigateTo(TimestampHolder(task.id), rootRouter)
                }, { context, item ->
                    // The task menu is only offered outside a chat
                    if (chatId == -1L) {
                        showTaskMenu(context, item)
                    }
                }))

                adapter.addEventHook(object : ClickEventHook<DecoratedItem<*>>() {
                    override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                        // The class must match exactly, so subclasses of ActionHolder get no click
                        // view.
                        if (viewHolder.javaClass == ActionItem.ActionHolder::class.java) {
                            return (viewHolder as ActionItem.ActionHolder).action
                        }
                        return null
                    }

                    override fun onClick(v: View, position: Int, fastAdapter: FastAdapter<DecoratedItem<*>>, item: DecoratedItem<*>) {
                        // Tapping a date header opens a new draft due at the very end of that day:
                        // 23:59:59.999 in the default time zone, passed as epoch millis.
                        if (item is DateHeaderItem2) {
                            navigateTo(TaskDraft(tertiaryId = item.date.toDateTime(
                                LocalTime(23, 59, 59, 999)).millis), rootRouter)
                        }
                    }
                })
                view.setAdapter(adapter)
                // The tab is attached only after the adapter is set on the view, so it feeds this
                // adapter.
                tab.attach(view, adapter)

                // The list is visible only in the LIST state and hidden in every other state.
                collectFlow(tab.getLoadState()) { view.visibility = if (it == ListState.LIST) View.VISIBLE else View.GONE }
            }
            bindView<SwipeRefreshLayout>(ViewIds.refresh) {
                bindOnRefresh {
                    // Pulling to refresh calls tab.stop(), and the spinner follows the tab's
                    // refreshing flow.
                    tab.stop()
                }
                bindRefreshing(tab.getRefreshing())
            }

            val empty = rootView.findViewById<EmptyView>(ViewIds.empty)
            val progress = rootView.findViewById<View>(ViewIds.progress)

            // Collected in actionScope under the tag "state". For example, LOADING shows only the
            // progress view, EMPTY shows the empty view with the task icon and texts, and
            // EMPTY_SEARCH shows it with setEmptyState.
            tab.getLoadState().collectTagged("state", actionScope) {
                empty.visibility = if (it == ListState.EMPTY || it == ListState.EMPTY_SEARCH) View.VISIBLE else View.GONE
                progress.visibility = if (it == ListState.LOADING) View.VISIBLE else View.GONE
                when (it) {
                    ListState.EMPTY_SEARCH -> empty.setEmptyState()
                    ListState.EMPTY -> empty.setIconRes(ItemDrawables.emptyTasks).setTitleRes(AppHelper.emptyTitle).setMessageRes(AppHelper.emptyMessage)
                    else -> {}
                }
            }

        }
    }
}
