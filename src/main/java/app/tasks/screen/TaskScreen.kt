/*
 * Shows one task as a Conductor screen: a toolbar whose subtitle and delete item follow the task,
 * a list fed by the view model's items, and loading and empty views switched by the list state.
 * The view model is created lazily with the task id and is cancelled once the controller is
 * destroyed. Clicks on list items either navigate through rootRouter or call into the view model.
 * One-off events from viewModel.events show toasts or dialogs, scroll the list, or close the
 * screen. Deleting waits for a confirmation dialog, then collects the view model's delete flow
 * into the same events.
 */
package app.tasks.screen

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter as ItemSection
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.coroutines.collectIn
import app.coroutines.launchTagged
import app.deals.list.ActionButtonItem
import app.attachment.field.TagsFieldItem
import app.chat4.ChatDestination
import app.navigation.NavScreen
import app.navigation.navigate
import app.callrecord.ClientCallTarget
import app.parcel.EntityLink
import app.parcel.ListState
import app.parcel.PropertyListFlagParcel
import app.parcel.PropertyListParcel
import selectusers.SelectUsersFragment
import app.task.field.TaskLinkFieldItem
import app.tasks.R
import app.task2.TaskCreateScreen
import app.ui.ContextUtils.getColor
import app.ui3.CloseAction
import app.ui3.MessageDialog
import app.ui.events.ScrollToTopAction
import app.ui3.ToastMessage
import app.items3.DecoratedItem
import app.ui4.bindSubtitle
import app.ui4.setNavigationClickListener
import app.ui4.setToolbarMenu
import app.items2.UserItem
import co.quateto.core.model.SubTypeChat
import com.bluelinelabs.conductor.Controller
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belbero.model.user.User
import com.belbero.model.user.select.SelectionParameters
import dialog.ActionSheetDialog
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf

class TaskScreen(private val taskId: Long) : NavScreen(bundleOf(TASK_ID to taskId)) {
	/**
	 * Rebuilds the screen from its saved args; if TASK_ID is missing, the id becomes -1L.
	 */
	constructor(args: Bundle): this(args.getLong(TASK_ID, -1L))

	/**
	 * Koin receives taskId as the view model's parameter on first use. The listener added here
	 * calls cancelAll in postDestroy, so the view model's work stops once the controller is gone.
	 */
	private val viewModel: TaskViewModel by lazy {
		getKoin().get<TaskViewModel>(parameters = { parametersOf(taskId) }).also {
			this.addLifecycleListener(object: Controller.LifecycleListener() {
				override fun postDestroy(controller: Controller) {
					it.cancelAll()
				}
			})
		}
	}

	override fun onViewCreated(view: View) {
		viewModel.cancelNotification()
	}

	override fun createBinder(): NavScreen.ScreenBinder = createLayoutBinder(R.layout.screen_task) { rootView ->
		bind<Toolbar>(R.id.toolbar) {
			// Only non-null task names reach the subtitle, so a null task or name leaves the last
			// subtitle in place.
			bindSubtitle(viewModel.taskState.mapNotNull { it?.name })

			setNavigationClickListener {
				router.popCurrentController()
			}

			view.setToolbarMenu(R.menu.toolbar_task) {
				if (it.itemId == R.id.menu_task_delete_task) {
					launchDeleteTask(view.context)
				}
			}

			// The delete item's visibility is re-checked on every task emission and shown only
			// while task.editable is true; findItem may return null, hence the safe call.
			collectFlow(viewModel.task) { task ->
				view.setTitle(R.string.task_screen_title)

				view.menu.findItem(R.id.menu_task_delete_task)?.let { menuItem ->
					menuItem.isVisible = task.editable
				}
			}
		}

		val recyclerBinder = bind<RecyclerView>(R.id.content) {
			val viewItems = ItemSection<DecoratedItem<*>>()

			view.apply {
				val layoutManager = LinearLayoutManager(context)

				// With no animator, a full list replacement on each items emission redraws rows
				// directly.
				itemAnimator = null
				this.layoutManager = layoutManager

				addItemDecoration(DecoratedItem.createItemDecoration())

				DecoratedItem.setDividerColor(ContextCompat.getColor(context, R.color.divider))

				adapter = ItemAdapter<DecoratedItem<*>>().also {
					// viewItems is the adapter's only section, at index 0, so viewItems.set
					// replaces the whole visible list.
					it.add(0, viewItems)

					it.addEventHooks(
						listOf(
							TaskLinkFieldItem.createClickHook { origin ->
								when (origin) {
									is ChatDestination.DiscussionDestination -> navigateTo(EntityLink(origin.id), rootRouter)
									is ChatDestination.DealDestination -> navigateTo(EntityLink(origin.id), rootRouter)
									is ChatDestination.ClientDestination -> navigateTo(ClientCallTarget(origin.id), rootRouter)
								}
							},
							UserItem.createClickBinder({ model ->
								if (!viewModel.isCurrentUser(model.user)) {
									// Tapping another user opens their ClientCallTarget; tapping
									// the current user does nothing.
									navigateTo(ClientCallTarget(model.user.id), rootRouter)
								}
							},
							{ model ->
								launchActionsDialog(this@createLayoutBinder.context, model.user)
							}),
							ActionButtonItem.createClickHook {
								// This runs on the click itself, before the coroutine below
								// starts.
								viewModel.awaitSelectPerformers()

								mainScope.launch {
									// first() suspends until task and chat have each emitted. For
									// example, a discussion chat with id 7 yields chatId 7, while
									// any other subtype or a null chat yields null.
									val task = viewModel.task.first()
									val chat = viewModel.chat.first()
									val isDiscussion = chat?.chatSubtype == SubTypeChat.DISCUSSION
									val targetRouter = rootRouter
									val performerIds = task.performers.map { it.id }
									// The chat is only passed on for discussions
									val chatId = chat?.id?.takeIf { isDiscussion }

									targetRouter.navigate(SelectUsersFragment(SelectionParameters.AddToTask(performerIds, chatId)))
								}
							},
							TagsFieldItem.createBinder({ model ->
								navigateTo(PropertyListParcel(model.property.toPropertyId(), taskId, model.selectedIds.value), rootRouter)
							},
							{ model ->
								navigateTo(PropertyListFlagParcel(model.property.toPropertyId(), taskId, model.selectedIds.value), rootRouter)
							}))
					)
				}
			}

			// Each emission replaces the full item list.
			collectFlow(viewModel.items) {
				viewItems.set(it)
			}

			collectFlow(viewModel.state) {
				view.visibility = if (it == ListState.LIST) View.VISIBLE else View.GONE
			}
		}

		val loading = rootView.findViewById<View>(R.id.loading)
		val empty = rootView.findViewById<View>(R.id.empty)

		// Per state, exactly one view shows: LOADING shows the loading view, EMPTY the empty view,
		// and LIST the recycler. The background is set only when LIST arrives and is not reset
		// afterwards.
		viewModel.state.collectIn(actionScope) { state ->
			loading.visibility = if (state == ListState.LOADING) View.VISIBLE else View.GONE
			empty.visibility = if (state == ListState.EMPTY) View.VISIBLE else View.GONE

			if (state == ListState.LIST) {
				rootView.setBackgroundColor(getColor(R.color.content_background, context))
			}
		}

		mainScope.launchTagged("actions") {
			// Every event type is handled on the main scope in arrival order; any other type is
			// ignored.
			viewModel.events.collect { action ->
				when (action) {
					is ToastMessage -> {
						action.show(view)
					}
					is MessageDialog -> {
						action.show(context)
					}
					is ScrollToTopAction -> {
						recyclerBinder.view.scrollToPosition(0)
					}
					is CloseAction -> {
						// Also leave the task creation screen if it is still in the backstack
						router.backstack.firstOrNull { it.controller is TaskCreateScreen }?.let {
							router.popController(it.controller)
						}
						router.popController(this@TaskScreen)
					}
				}
			}
		}

		// Recorded each time the binder is built.
		AnalyticsTracker.track(AnalyticsEvent.TASK_OPENED)
	}

	private fun launchDeleteTask(context: Context) = mainScope.launch {
		// The coroutine pauses until the dialog is answered. Positive resumes it, while negative
		// or cancel throw CancellationException, which ends the coroutine quietly before delete is
		// reached.
		suspendCoroutine<Unit> {
			MaterialAlertDialogBuilder(context)
				.setTitle(R.string.task_actions_dialog_delete_title)
				.setMessage(R.string.task_actions_dialog_delete_message)
				.setPositiveButton(R.string.task_actions_dialog_button_positive) { _, _ ->
					it.resume(Unit)
				}
				.setNegativeButton(R.string.task_actions_dialog_button_negative) { _, _ ->
					it.resumeWithException(CancellationException())
				}
				.setOnCancelListener { _ ->
					it.resumeWithException(CancellationException())
				}
				.show()
		}

		// Everything the delete flow emits is pushed into viewModel.events, so results surface
		// through the event handler in the binder.
		viewModel.delete().collect(viewModel.events)
	}

	private fun launchActionsDialog(context: Context, user: User) = actionScope.launch {
		// Users of a non-editable task get no actions sheet.
		if (!viewModel.editable.value) {
			return@launch
		}

		// Remove performer is the only action and is added only when canKickUser is true;
		// hasActions then keeps an empty sheet from opening.
		if (viewModel.canKickUser()) {
			ActionSheetDialog(context, true) { }.also {
				it.setTitleText(R.string.task_actions_dialog_title)

				it.addAction(
					icon = R.drawable.ic_remove_performer,
					titleRes = R.string.task_actions_dialog_remove_performer
				) {
					viewModel.kickPerformer(user.id)
				}

				if (it.hasActions()) {
					it.show()
				}
			}
		}
	}

	companion object {
		/**
		 * This key is shared by the primary constructor's bundle and the Bundle constructor.
		 */
		private const val TASK_ID = "TASK_ID"
	}
}
