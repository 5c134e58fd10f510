/*
 * A scroll command for a RecyclerView whose deferred lets callers await the scroll. attachTo picks
 * the path that completes it.
 */
package app.carousel

import androidx.recyclerview.widget.RecyclerView
import co.quateto.messenger.view.ScrollLinearLayoutManager
import app.navigation.DeferredProvider
import kotlinx.coroutines.CompletableDeferred

class ScrollToPositionRequest(
   val position: Int,
   val offset: Int,
   val smoothScroll: Boolean = false,
   val reverseLayout: Boolean = false
) : DeferredProvider<Unit> {
   private val scrollResult: CompletableDeferred<Unit> = CompletableDeferred()

   override val deferred: CompletableDeferred<Unit>
      get() = this.scrollResult

   fun attachTo(recycler: RecyclerView) {
      val manager = recycler.layoutManager as? ScrollLinearLayoutManager
      if (manager == null) {
         // With no ScrollLinearLayoutManager no scroll happens, but the deferred still completes
         // so that waiting callers resume.
         this.deferred.complete(Unit)
      } else if (this.smoothScroll) {
         manager.scrollToPositionAwait(recycler.context, this.position, this.offset, this.reverseLayout, this.deferred)
      } else {
         // The scroll is posted to run after pending layout; this path ignores offset and
         // reverseLayout.
         recycler.post {
            manager.scrollToPosition(this.position)
            this.deferred.complete(Unit)
         }
      }
   }
}
