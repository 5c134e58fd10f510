/*
 * Edits one funnel stage in a Conductor screen, keyed by funnel and stage ids kept in its argument
 * bundle so it can be rebuilt from a saved Bundle. The layout binder links view-model flows to the
 * views: canDelete shows or hides the delete action, fields fills the list, and loading swaps the
 * list for a progress bar. The view model's events flow comes back through onAction, which shows
 * toasts or pops the screen. Deleting first asks the user to pick one of the other stages in a
 * dialog, then passes that stage's id to the view model.
 */
package funnel.stage

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemAdapter
import app.coroutines.collectIn
import app.dialogs.LoadingDialog
import app.feed.item.ButtonItem
import app.filter2.StageAdapter
import app.funnel2.R
import app.items3.DecoratedItem
import com.mikepenz.fastadapter.adapters.ItemAdapter as ItemListAdapter
import app.navigation.BaseScreen
import app.navigation.RequestResult
import app.ui.dpToPx
import app.ui.binding.visibility
import app.ui3.CloseAction
import app.ui3.ToastMessage
import app.ui4.addMenuItem
import app.ui4.bindTitle
import app.ui4.hideKeyboard
import app.ui4.setNavigationClickListener
import co.quateto.core.model.crm.Stage
import co.quateto.core.ui.view.OutlineLayout
import co.quateto.core.ui.view.spinner.ReselectableSpinner
import com.bluelinelabs.conductor.Controller
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.koin.core.parameter.parametersOf
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class StageScreen(funnelId: Long, id: Long) : BaseScreen(bundleOf("ARG_FUNNEL_ID" to funnelId, "ARG_ID" to id)) {
	companion object

	/**
	 * Built on first access with both ids, so the lifecycle listener is registered once, together
	 * with the instance it cancels.
	 */
	private val viewModel: StageViewModel by lazy {
		val viewModel = getKoin().get<StageViewModel> { parametersOf(funnelId, id) }
		// the view model is released from a callback of the controller's lifecycle
		addLifecycleListener(object : Controller.LifecycleListener() {
			override fun postDestroy(controller: Controller) {
				viewModel.cancelAll()
			}
		})
		viewModel
	}
	
	/**
	 * Reads back the keys the primary constructor writes; a missing key gives 0.
	 */
	constructor(bundle: Bundle) : this(bundle.getLong("ARG_FUNNEL_ID"), bundle.getLong("ARG_ID"))
	
	override fun onAction(action: RequestResult) {
		when(action) {
			is ToastMessage -> action.show(view)
			is CloseAction -> router.popController(this)
		}
	}
	
	override fun createBinder() = bindLayout(R.layout.screen_stage) {
		bind<Toolbar>(R.id.toolbar) {
			setNavigationClickListener { router.popController(this@StageScreen) }
			bindTitle(viewModel.title)
			// The delete item starts hidden and becomes visible only through the canDelete
			// collection below.
			view.menu.addMenuItem(
				R.id.action_delete,
				R.string.delete_stage,
				icon = R.drawable.ic_delete,
				iconTint = ContextCompat.getColorStateList(this@bindLayout.context, R.color.delete_icon),
				showAs = MenuItem.SHOW_AS_ACTION_ALWAYS,
				visible = false,
				onClick = {
					deleteStage(this@bindLayout.context)
				},
			)
			collectFlow(viewModel.canDelete) { canDelete ->
				view.menu.findItem(R.id.action_delete)?.isVisible = canDelete
			}
		}
		bind<RecyclerView>(R.id.recyclerView) {
			val data = ItemListAdapter<DecoratedItem<*>>()
			// Each emission replaces the whole field list in the inner adapter.
			viewModel.fields.collectIn(mainScope) {
				data.set(it)
			}
			val layoutManager = LinearLayoutManager(view.context)
			// With no animator, a replaced list is redrawn without change animations.
			view.itemAnimator = null
			view.layoutManager = layoutManager
			view.addItemDecoration(DecoratedItem.createItemDecoration())
			DecoratedItem.setDividerColor(ContextCompat.getColor(view.context, app.res.R.color.divider))
			val adapter = ItemAdapter<DecoratedItem<*>>().also {
				it.add(0, data)
				it.add(ButtonItem.createClickHook { item ->
					createStage(this, item)
				})
			}
			view.adapter = adapter
			// The list is shown only while not loading, the opposite of the progress bar below.
			visibility(viewModel.loading.map { !it })
		}
		bind<ProgressBar>(R.id.progressBar) {
			visibility(viewModel.loading)
		}
		handleActions(viewModel.events)
	}
	
	/**
	 * The button is disabled before the request starts, so further taps while the loading dialog
	 * is up start nothing new.
	 */
	private fun createStage(context: Context, item: ButtonItem) = mainScope.launch {
		item.enabled.value = false
		view?.hideKeyboard()
		LoadingDialog.withLoading(context) {
			viewModel.createStage()
		}
	}
	
	/**
	 * Suspends until the dialog closes: confirming resumes with the chosen stage's id, while
	 * cancelling throws CancellationException, which ends the coroutine before deleteStage runs.
	 */
	private fun deleteStage(context: Context) = actionScope.launch {
		val stages: List<Stage> = viewModel.getOtherStages()
		val stageId = suspendCancellableCoroutine<Long> { continuation ->
			val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_delete_stage, null)
			val spinner = dialogView.findViewById<ReselectableSpinner>(R.id.spinner)
			val adapter = StageAdapter(stages)
			spinner.adapter = adapter
			
			// shift the outline's label and content, and hide its icon
			val outlineLayout = dialogView.findViewById<OutlineLayout>(R.id.spinnerLayout)
			// Children are found by type, and only the first match is changed; a missing child is
			// skipped. The label moves 38 dp and the content 24 dp from the start.
			outlineLayout.children.firstOrNull { it is TextView }?.let {
				val params = it.layoutParams as FrameLayout.LayoutParams
				params.marginStart = 38.dpToPx()
				it.layoutParams = params
			}
			outlineLayout.children.firstOrNull { it is FrameLayout }?.let {
				val params = it.layoutParams as FrameLayout.LayoutParams
				params.marginStart = 24.dpToPx()
				it.layoutParams = params
			}
			outlineLayout.children.firstOrNull { it is ImageView }?.let {
				it.visibility = View.GONE
			}
			
			MaterialAlertDialogBuilder(context).setTitle(R.string.delete_stage_title).setView(dialogView)
				.setPositiveButton(R.string.delete_stage_confirm) { _, _ ->
					val stage = spinner.selectedItem as Stage
					continuation.resume(stage.id)
				}
				.setOnCancelListener { continuation.resumeWithException(CancellationException()) }
				.show()
		}
		// Reached only after the user confirms the dialog.
		viewModel.deleteStage(stageId)
	}
}
