package app.important2

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.ItemAdapter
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
import app.res.Colors
import app.ui.ContextUtils
import app.ui.NumberFormatUtils
import app.ui.binding.CommonBindings
import app.ui.binding.visibleIf
import app.ui4.showSnackbarRes
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import qe.b_2
import v9.d_2

class ImportantScreen() : NavScreen() {
  private val viewModel by lazy {
    // Runs once, on first access; the registered callback cancels all of the view model's work.
    koin.i().d().g(ImportantViewModel::class, null, null).also { viewModel ->
      l(object : d_2.e_2() {
        override fun k(controller: d_2) {
          viewModel.cancelAll()
        }
      })
    }
  }

  override fun createBinder(): ScreenBinder {
    return createLayoutBinder(ScreenLayouts.important) { scope, _ ->
      scope.bindView<MaterialToolbar>(ViewIds.toolbar) { bind ->
        bind.view.setTitle(Strings.title)
        bind.view.setNavigationOnClickListener { navigator.back() }
      }

      scope.bindView<RecyclerView>(ViewIds.recycler) { bind ->
        val r = bind.view

        val layoutManager = LinearLayoutManager(r.context)
        r.itemAnimator = null
        r.layoutManager = layoutManager
        r.addItemDecoration(ListItemDecoration(r.context, ContextUtils.getColor(Colors.separator, r.context)))

        val adapter = ItemAdapter<DecoratedItem<*>>()
        adapter.setItemClickListener { v, p, item, data ->
          if (item is ChatRowItem) {
            showItemDialog(scope.context, item)
          }

          true
        }
        adapter.registerDataObserver(object : RecyclerView.AdapterDataObserver() {
          override fun d(positionStart: Int, itemCount: Int) {
            // Only inserts of at most two rows at position 0 are handled; other changes leave the
            // scroll position alone.
            if (positionStart != 0 || itemCount > 2) {
              return
            }

            // Keep the list pinned to the top when a few rows arrive at its start
            if (r.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
              // Skip while the user is dragging or flinging, so the jump doesn't fight the
              // gesture.
              return
            }
            val layoutManager = r.layoutManager as? LinearLayoutManager ?: return
            if (layoutManager.a2() == 0) {
              r.o1(0)
            }
          }
        })

        r.addItemDecoration(object : RecyclerView.ItemDecoration() {
          override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val pos = parent.g0(view)
            // Only rows directly after a CountedItem get the negative offset.
            if (adapter.getItem(pos - 1) !is CountedItem) {
              return
            }
            // Pull the row that follows a counter up so the two overlap
            val item = adapter.getItem(pos)
            if (item is ChatRowItem && MessageItemFactory.isTextItem(item)) {
              // Text rows overlap the counter by 20dp, other rows by 16dp.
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

      scope.bindView<View>(ViewIds.empty) { bind ->
        bind.visibleIf(viewModel.store.state) { it == ListState.EMPTY }
      }

      scope.bindView<ProgressBar>(ViewIds.progress) { bind ->
        bind.visibleIf(viewModel.store.state) { it == ListState.LOADING }
      }

      scope.bindView<SwipeRefreshLayout>(ViewIds.refresh) { bind ->
        bind.visibleIf(viewModel.store.state) { it == ListState.LIST || it == ListState.REFRESH_LOADING }
        // The list stays visible during REFRESH_LOADING while only the spinner reflects it.
        CommonBindings.bindRefreshing(bind, viewModel.store.state.map { it == ListState.REFRESH_LOADING })
        bind.view.setOnRefreshListener { viewModel.store.refresh() }
      }

      // Fires each time this layout binder runs.
      AnalyticsTracker.track(AnalyticsEvent.IMPORTANTS_OPENED)
    }
  }

  private fun removeMessage(id: Long): Job {
    return actionScope.launch {
      val result = viewModel.store.removeRestoringAsync(id)
      if (result == null) {
        rootView().showSnackbarRes(Strings.removeFailed, 3000)
      } else {
        rootView().showSnackbarRes(Strings.removedMessage) { snackbar ->
          snackbar.d0(Strings.undoAction) {
            mainScope.launch {
              result.await()
            }
          }
        }
      }
    }
  }

  private fun showItemDialog(context: Context, item: ChatRowItem) {
    b_2(context, Styles.dialog)
        .M(Strings.dialogTitle)
        .C(DialogItems.items) { dialog, which ->
          when (which) {
            // Indexes must follow the order of DialogItems.items; any other index only dismisses.
            0 -> {
              // A missing thread id is passed as -1.
              val link = EntityLink(item.task.message.chatId, item.task.message.threadId ?: -1L, item.task.message.id)
              openLink(link)
            }
            1 -> removeMessage(item.task.message.id)
          }
          dialog.dismiss()
        }
        .u()
  }
}
