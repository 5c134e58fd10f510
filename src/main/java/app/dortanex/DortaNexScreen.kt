/*
 * Shows the stages that belong to one parent id as a list that can be reordered by dragging, plus
 * a progress bar and an add button, and turns view-model messages into snackbars or navigation.
 * Stages flow from the view model into an item adapter. Drags rearrange the items locally, and the
 * final order is sent back to the view model when the gesture ends. The index of the spacer item,
 * refreshed on each emission, limits where a drag may land.
 */
package app.dortanex

import adapter.ItemAdapter
import com.mikepenz.fastadapter.utils.DragDropUtil
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.animatedVisibility
import app.ui.binding.visibility
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.coroutines.collectIn
import app.deals.list.SpacerItem
import funnel.FunnelIds
import funnel.FunnelLayout
import app.items3.DecoratedItem
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import listitems.StageKanbanItem
import app.ui3.DeeplinkAction
import app.ui3.ToastMessage
import app.navigation.NavScreen
import org.koin.core.parameter.parametersOf
import app.parcel.MoveSwipeCallback
import app.parcel.PairLongParcel
import app.res.ColorIds
import app.ui4.bindTitle
import app.ui4.showSnackbar
import com.bluelinelabs.conductor.Controller

class DortaNexScreen(private val argId: Long) : NavScreen(bundleOf("ARG_ID" to argId)) {

	/**
	 * Restores the screen from a saved bundle, reading the same "ARG_ID" key that the primary
	 * constructor writes.
	 */
	constructor(bundle: Bundle) : this(bundle.getLong("ARG_ID"))

	val views = mutableMapOf<Int, View>()

	/**
	 * Resolved on first access, so the lifecycle listener is registered once, and cancelAll runs
	 * on that same instance after the controller is destroyed.
	 */
	private val viewModel: DortaNexViewModel by lazy {
		getKoin().get<DortaNexViewModel> { parametersOf(argId) }
		.also {
			addLifecycleListener(object : Controller.LifecycleListener() {
				override fun postDestroy(controller: Controller) = it.cancelAll()
			})
		}
	}

	override fun createBinder(): ScreenBinder = bindLayout(FunnelLayout.screenDortaNex) {

		bind<MaterialToolbar>(FunnelIds.toolbar) {
			view.setNavigationOnClickListener {
				router.popCurrentController()
			}
			bindTitle(viewModel.title)
		}

		bind<RecyclerView>(FunnelIds.stagesList) {

			val context = view.context

			view.itemAnimator = null
			view.layoutManager = LinearLayoutManager(context)
			view.addItemDecoration(DecoratedItem.createItemDecoration())
			DecoratedItem.setDividerColor(ContextCompat.getColor(context, ColorIds.DIVIDER))

			val items = com.mikepenz.fastadapter.adapters.ItemAdapter<DecoratedItem<*>>()
			// The stage list is plugged in as the sub-adapter at index 0, so drags and emissions
			// edit `items` rather than the outer adapter.
			val adapter = ItemAdapter<DecoratedItem<*>>().apply { addAdapter(0, items) }

			// Position of the first spacer item; moves past it are rejected
			var spacerPosition: Int = 0

			val itemTouchHelper = ItemTouchHelper(
				MoveSwipeCallback(
					onMove = { from, to ->
						(to < spacerPosition && to >= 0).also {
							// Only targets from 0 up to just above the spacer index are accepted, so stages
							// can't be dragged below the spacer. Before the first emission the
							// bound is 0, and with no spacer it is -1, which rejects every move.
							if (it) {
								DragDropUtil.onMove(items, from, to)
								// After each accepted move, every stage loses its bottom offset
								// and shadow, and then the last stage loses its divider and gains
								// a bottom shadow, so the end of the list is styled after the new
								// order.
								items.adapterItems
									.filterIsInstance<StageKanbanItem>()
									.also {
										it.forEach {
											it.divider()
												.setBottomOffset(0)
												.bottomShadow(false)
										}
										it.lastOrNull()?.run {
											setDivider(false)
												.bottomShadow(true)
										}
									}
							}
						}
					},
					onEnd = {
						viewModel.updateStagesOrder(items.adapterItems.filterIsInstance<StageKanbanItem>())
					}
				)
			)

			itemTouchHelper.attachToRecyclerView(view)
			adapter.addEventHook(StageKanbanItem.createDragEvent { itemTouchHelper.startDrag(it) })
			// A click on a stage opens it with the stage id and the parent id; other items do
			// nothing, but the click is still reported as handled.
			adapter.onClickListener = { _, _, item, _ ->
				(item as? StageKanbanItem)?.run {
					navigateTo(PairLongParcel(stage.id, argId))
				}
				true
			}

			view.adapter = adapter

			viewModel.stagesFlow.collectIn(mainScope) {
				items.set(it)
				// For an emission of [stage, stage, spacer], this is 2, so drags may land only at
				// index 0 or 1.
				spacerPosition = it.indexOfFirst { it is SpacerItem }
			}

			// The list is hidden while emptyState is true, which is the opposite of the progress
			// bar.
			visibility(viewModel.emptyState.map { !it })
		}

		bind<ProgressBar>(FunnelIds.progress) {
			visibility(viewModel.emptyState)
		}

		bind<FloatingActionButton>(FunnelIds.addStageButton) {
			view.setOnClickListener {
				// Passes -1L in place of a stage id and navigates on rootRouter, not on this
				// screen's router.
				navigateTo(PairLongParcel(-1L, argId), rootRouter)
			}

			animatedVisibility(viewModel.emptyState.map { !it })
		}

		// Collected for as long as the binding's mainScope lives; snackbar text is resolved
		// against the binding's context.
		mainScope.launch {
			viewModel.messages.collect {
				when (it) {
					is ToastMessage -> {
						view?.showSnackbar(it.resolveText(this@bindLayout.context))
					}
					is DeeplinkAction -> {
						navigateTo(it.deeplink)
					}
				}
			}
		}
	}

	override fun clearViews() = views.clear()

	companion object {

	}
}
