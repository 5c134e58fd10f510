/*
 * Builds a task-creation form from a toolbar and a RecyclerView whose items come from the view
 * model's fields flow. Event hooks route taps on the link, performer, tag and create-button items
 * either to navigation or to view-model calls. Before opening a picker, the screen calls an await*
 * method on the view model, so it knows which kind of result to expect back. The view model's
 * events flow drives two collectors: one scrolls the list to the top on DismissAction, and the
 * other handles toasts and the switch to the created task in onAction.
 */
package app.task2

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attachment.field.Recyclable
import app.attachment.field.TagsFieldItem
import app.chat4.ChatDestination.ClientDestination
import app.chat4.ChatDestination.DealDestination
import app.chat4.ChatDestination.DiscussionDestination
import app.dialogs.LoadingDialog
import app.config.AppFeatures
import app.feed.item.ButtonItem
import app.feed.item.EntityFieldsItem
import app.coroutines.collectTagged
import app.items3.DecoratedItem
import app.navigation.NavScreen
import app.navigation.RequestResult
import app.navigation.navigate
import app.parcel.EntityTypeParcel
import app.parcel.PropertyListFlagParcel
import app.parcel.PropertyListParcel
import app.select.chats.SelectChatsFragment
import app.task.field.TaskLinkFieldItem
import app.task.field.TaskPerformersItem
import app.tasks.screen.TaskScreen
import app.ui3.DismissAction
import app.ui3.LongValueAction
import app.ui3.ToastMessage
import app.ui4.bindSubtitle
import app.ui4.hideKeyboard
import app.ui4.setNavigationClickListener
import co.quateto.core.model.SubTypeChat
import com.bluelinelabs.conductor.Controller
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.belbero.model.user.User
import com.belbero.model.user.select.SelectionParameters
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import select.clients.SelectClientsFragment
import selectusers.SelectUsersFragment

/**
 * The arguments are stored in the saved bundle under "TASK_ARGS", which is the key the bundle
 * constructor reads them back from.
 */
class TaskCreateScreen(private val args: TaskCreateArgs) : NavScreen(
    Bundle().apply { putParcelable("TASK_ARGS", args) }
) {

    // If the bundle has no "TASK_ARGS" entry, the screen falls back to a default TaskCreateArgs()
    // instead of failing.
    constructor(bundle: Bundle) : this(
        bundle.getParcelable("TASK_ARGS") ?: TaskCreateArgs()
    )

    // Resolved on first use and cleared once this screen is destroyed
    private val viewModel: TaskCreateViewModel by lazy {
        val newArgs = args
        // The args are passed as Koin parameters, so the injected view model is built for this
        // screen's task. Because the lazy block runs only once, the lifecycle listener is also
        // registered only once.
        getKoin().get<TaskCreateViewModel> { parametersOf(newArgs) }.apply {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    cancelAll()
                }
            })
        }
    }

    override fun createBinder(): ScreenBinder = createLayoutBinder(R.layout.screen_task_create) {

        bindView<Toolbar>(R.id.toolbar) {
            setNavigationClickListener {
                router.popController(this@TaskCreateScreen)
            }

            // For an existing task, the subtitle follows the linked entity's name and becomes an
            // empty string when no link is selected.
            if (!viewModel.isNewTask) {
                bindSubtitle(viewModel.selectedLink.map { it?.name.orEmpty() })
            }
        }

        bindView<RecyclerView>(R.id.recyclerView) {
            val sectionAdapter = ItemAdapter<DecoratedItem<*>>()
            val recyclerView = view

            recyclerView.apply {
                // Disables item animations, so each sectionAdapter.set call swaps the field list
                // without animating the changes.
                itemAnimator = null
                layoutManager = LinearLayoutManager(recyclerView.context)
                addItemDecoration(DecoratedItem.createItemDecoration())
                DecoratedItem.setDividerColor(
                    ContextCompat.getColor(
                        recyclerView.context,
                        R.color.divider2
                    )
                )
                adapter = FastAdapter<DecoratedItem<*>>().apply {
                    // One ItemAdapter at order 0 holds every field item, so fields updates replace
                    // the whole list.
                    addAdapter(0, sectionAdapter)

                    // Each hook connects one item type to this screen. The link item opens the
                    // link dialog or detaches the link, the performers item opens user selection,
                    // the button starts creation, and tag fields open property lists with the
                    // current selected ids.
                    addEventHooks(
                        listOf(
                            TaskLinkFieldItem.createAttachDetachHook(
                                { showLinkDialog(this@createLayoutBinder.context) },
                                { viewModel.detachLinkedEntity() }
                            ),
                            TaskPerformersItem.createSelectUsersItem { submitSelectedUsers(it) },
                            ButtonItem.createClickHook { item ->
                                    startCreateTask(this, item)
                            },
                            EntityFieldsItem.createLinkHandler { entityType ->
                                navigateTo(EntityTypeParcel(entityType), rootRouter)
                            },
                            TagsFieldItem.createBinder(
                                { field ->
                                    navigateTo(
                                        PropertyListParcel(
                                            field.property.toPropertyId(),
                                            -1L,
                                            field.selectedIds.value
                                        ),
                                        rootRouter
                                    )
                                },
                                { field ->
                                    navigateTo(
                                        PropertyListFlagParcel(
                                            field.property.toPropertyId(),
                                            -1L,
                                            field.selectedIds.value
                                        ),
                                        rootRouter
                                    )
                                }
                            )
                        )
                    )
                }
            }

            collectFlow(viewModel.fields) {
                // This is true only for the first non-empty list that arrives while the adapter is
                // still empty. For example, 0 items plus an incoming list of 5 gives true and
                // attaches the listener. A later update with 5 items already shown gives false.
                val isEmpty = sectionAdapter.adapterItemCount == 0 && it.isNotEmpty()
                sectionAdapter.set(it)

                if (isEmpty) {
                    attachScrollListener(recyclerView)
                }
            }

            // The same events flow is also collected at the end of the binder. Here only
            // DismissAction is handled, and it scrolls the list back to the first field.
            collectFlow(viewModel.events) { event ->
                when (event) {
                    is DismissAction -> recyclerView.scrollToPosition(0)
                }
            }
        }

        // Every event is also forwarded to onAction under the "actions" tag. This is how toasts
        // and the navigation to the created task are handled.
        viewModel.events.collectTagged("actions", mainScope) { onAction(it) }
    }

    override fun onAction(action: RequestResult) {
        when (action) {
            is ToastMessage -> {
                action.show(view)
            }
            is LongValueAction -> {
                // The form is popped before TaskScreen is pushed, so going back from the new task
                // does not return to this form.
                router.popCurrentController()
                router.navigate(TaskScreen(action.value))
            }
        }
    }

    private fun startCreateTask(context: Context, item: ButtonItem) = mainScope.launch {
        // The button is disabled before the request starts, so it cannot be tapped again while the
        // loading dialog runs createTask.
        item.enabled.value = false
        this@TaskCreateScreen.view?.hideKeyboard()
        LoadingDialog.withLoading(context) {
            viewModel.createTask()
        }
    }

    // Notifies the first item once its view holder is attached, then stops listening
    private fun attachScrollListener(recyclerView: RecyclerView) {
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {

            override fun onChildViewAttachedToWindow(view: View) {
                // This returns early until position 0 has a view holder. The listener is removed
                // only when that holder is Recyclable; otherwise it keeps checking on each later
                // child attach.
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(0) ?: return

                if (viewHolder is Recyclable) {
                    recyclerView.removeOnChildAttachStateChangeListener(this)
                    viewHolder.recycle()
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {

            }
        })
    }

    private fun submitSelectedUsers(users: List<User>) {
        // A discussion link passes its id into the selection parameters. With no link, or a client
        // or deal link, null is passed instead.
        when (val link = viewModel.getCurrentLink()) {
            null, is ClientDestination, is DealDestination -> rootRouter.navigate(
                SelectUsersFragment(
                    SelectionParameters.CreateTask(users.map { user -> user.id }, null)
                )
            )
            is DiscussionDestination -> rootRouter.navigate(
                SelectUsersFragment(
                    SelectionParameters.CreateTask(users.map { user -> user.id }, link.id)
                )
            )
        }
        // Called after navigating, so the view model waits for the users chosen in
        // SelectUsersFragment.
        viewModel.awaitUsersSelection()
    }

    private fun showLinkDialog(context: Context) {
        // Without the CRM feature, a discussion is the only link target, so the dialog is skipped
        // and the chat picker opens directly.
        if (!AppFeatures.hasCrm()) {
            viewModel.awaitLinkToDiscussion()
            rootRouter.navigate(SelectChatsFragment(SubTypeChat.DISCUSSION))
            return
        }

        MaterialAlertDialogBuilder(context, R.style.AlertDialogTheme)
            .setTitle(R.string.task_update_link_title)
            .setItems(context.resources.getStringArray(R.array.task_update_link_to_entities).toList().toTypedArray()) { dialog, position ->
                onLinkOptionSelected(dialog, position)
            }
            .show()
    }

    private fun onLinkOptionSelected(dialog: DialogInterface, position: Int) {
        // Any other position just dismisses the dialog. In each handled case, the view model is
        // told what to await before the picker opens.
        when (position) {
            0 -> {
                viewModel.awaitLinkToClient()
                rootRouter.navigate(SelectClientsFragment(false, emptyList()))
            }
            1 -> {
                viewModel.awaitLinkToDiscussion()
                rootRouter.navigate(SelectChatsFragment(SubTypeChat.DISCUSSION))
            }
            2 -> {
                viewModel.awaitLinkToDeal()
                rootRouter.navigate(SelectChatsFragment(SubTypeChat.DEAL))
            }
        }
        dialog.dismiss()
    }
}
