/*
 * Shows a list of important messages fed by the view model's store, with the empty, progress and
 * pull-to-refresh views toggled from the same store state. Tapping a chat row opens a dialog that
 * either navigates to the message or removes it, then reports failure or offers undo in a
 * snackbar. Negative item offsets and a reversed drawing order let a counter row overlap the row
 * after it.
 */
package app.important2

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import adapter.ItemAdapter
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.chat3.ChatRowItem
import app.chat3.MessageItemFactory
import app.di9.DialogItems
import app.di9.ScreenLayouts
import app.di9.Strings
import app.di9.Styles
import app.di9.ViewIds
import app.items3.DecoratedItem
import app.items3.ListItemDecoration
import app.items3.attach
import app.message.items.CountedItem
import app.navigation.NavScreen
import app.parcel.EntityLink
import app.parcel.ListState
import app.res.ColorIds
import app.ui.ContextUtils
import app.ui.NumberFormatUtils
import app.ui.binding.bindRefreshing
import app.ui.binding.visibleIf
import app.ui4.showSnackbar
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.bluelinelabs.conductor.Controller

class ImportantScreen() : NavScreen() {
  /**
   * Created on first access, so the preDestroy listener is added once, tying cancelAll to this
   * controller's teardown.
   */
  private val viewModel by lazy {
    getKoin().get<ImportantViewModel>().also { viewModel ->
      addLifecycleListener(object : Controller.LifecycleListener() {
        override fun preDestroy(controller: Controller) {
          viewModel.cancelAll()
        }
      })
    }
  }

  override fun createBinder(): ScreenBinder {
    return createLayoutBinder(ScreenLayouts.important) { _ -> val scope = this
      scope.bindView<MaterialToolbar>(ViewIds.toolbar) { val bind = this
        bind.view.setTitle(Strings.title)
        bind.view.setNavigationOnClickListener { router.popCurrentController() }
      }

      scope.bindView<RecyclerView>(ViewIds.recycler) { val bind = this
        val r = bind.view

        val layoutManager = LinearLayoutManager(r.context)
        r.itemAnimator = null
        r.layoutManager = layoutManager
        r.addItemDecoration(ListItemDecoration(r.context, ContextUtils.getColor(ColorIds.DIVIDER, r.context)))

        val adapter = ItemAdapter<DecoratedItem<*>>()
        // Only chat rows open the action dialog, yet the listener returns true for every tap.
        adapter.onClickListener = { v, p, item, data ->
          if (item is ChatRowItem) {
            showItemDialog(scope.context, item)
          }

          true
        }
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
          override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            // Inserting 1 or 2 rows at position 0 continues; 3 rows at 0, or any rows at position
            // 5, return early.
            if (positionStart != 0 || itemCount > 2) {
              return
            }

            // Keep the list pinned to the top when a few rows arrive at its start
            if (r.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
              return
            }
            val layoutManager = r.layoutManager as? LinearLayoutManager ?: return
            // Scrolls only while the top row is still showing, so a user reading further down
            // keeps their place.
            if (layoutManager.findFirstVisibleItemPosition() == 0) {
              r.scrollToPosition(0)
            }
          }
        })

        r.addItemDecoration(object : RecyclerView.ItemDecoration() {
          override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val pos = parent.getChildAdapterPosition(view)
            // Only the row directly after a CountedItem is offset; other rows leave outRect
            // untouched.
            if (adapter.getItem(pos - 1) !is CountedItem) {
              return
            }
            // Pull the row that follows a counter up so the two overlap
            val item = adapter.getItem(pos)
            // A text chat row is pulled up 20dp and any other row 16dp, converted to pixels by
            // dpToPx.
            if (item is ChatRowItem && with(MessageItemFactory) { item.isTextItem() }) {
              outRect.top = -NumberFormatUtils.dpToPx(20)
            } else {
              outRect.top = -NumberFormatUtils.dpToPx(16)
            }
          }
        })
        // Draw children in reverse order
        r.setChildDrawingOrderCallback { childCount, i -> childCount - i - 1 }

        r.adapter = adapter
        viewModel.store.attach(r, adapter)
      }

      scope.bindView<View>(ViewIds.empty) { val bind = this
        bind.visibleIf(viewModel.store.getState()) { it == ListState.EMPTY }
      }

      scope.bindView<ProgressBar>(ViewIds.progress) { val bind = this
        bind.visibleIf(viewModel.store.getState()) { it == ListState.LOADING }
      }

      scope.bindView<SwipeRefreshLayout>(ViewIds.refresh) { val bind = this
        bind.visibleIf(viewModel.store.getState()) { it == ListState.LIST || it == ListState.REFRESH_LOADING }
        bind.bindRefreshing(viewModel.store.getState().map { it == ListState.REFRESH_LOADING })
        // A pull gesture calls stop on the store; the spinner follows the REFRESH_LOADING mapping
        // bound above.
        bind.view.setOnRefreshListener { viewModel.store.stop() }
      }

      AnalyticsTracker.track(AnalyticsEvent.IMPORTANTS_OPENED)
    }
  }

  private fun removeMessage(id: Long): Job {
    // A null result from removeRestoringAsync shows the removeFailed message; otherwise the
    // snackbar offers an undo action.
    return actionScope.launch {
      val result = viewModel.store.removeRestoringAsync(id)
      if (result == null) {
        rootView.showSnackbar(Strings.removeFailed, 3000)
      } else {
        rootView.showSnackbar(Strings.removedMessage) { snackbar ->
          snackbar.setAction(Strings.undoAction) {
            // Awaited in mainScope because the click can come after the removal coroutine has
            // already returned.
            mainScope.launch {
              result.await()
            }
          }
        }
      }
    }
  }

  private fun showItemDialog(context: Context, item: ChatRowItem) {
    MaterialAlertDialogBuilder(context, Styles.dialog)
        .setTitle(Strings.dialogTitle)
        .setItems(DialogItems.items) { dialog, which ->
          when (which) {
            0 -> {
              // Uses -1 as the thread when the message has none.
              val link = EntityLink(item.task.message.chatId, item.task.message.threadId ?: -1L, item.task.message.id)
              navigateTo(link, rootRouter)
            }
            1 -> removeMessage(item.task.message.id)
          }
          dialog.dismiss()
        }
        .show()
  }
}
