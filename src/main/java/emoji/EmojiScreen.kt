/*
 * Shows the emoji picker in a bottom sheet and hands the chosen emoji to callers through
 * selectedEmoji. The pager is filled after stored history is read. A tap completes the deferred,
 * moves that emoji to the front of the history and closes the screen. Closing without a choice
 * cancels the deferred.
 */
package emoji

import android.view.View
import androidx.viewpager.widget.ViewPager
import app.navigation.BaseBottomSheetScreen
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import logging.AppLog
import serialization.JsonConfig

class EmojiScreen : BaseBottomSheetScreen() {
  val selectedEmoji = CompletableDeferred<String>()

  override fun onAttach(view: View) {
    super.onAttach(view)
    val context = view.context

    // A thrown exception counts as available here, so the message is logged only when create
    // returns null.
    if (!Result.runCatching { androidx.emoji2.text.DefaultEmojiCompatConfig.create(context) != null }.getOrDefault(true)) {
      AppLog.log("Emoji library not available")
    }
  }

  override fun createBinder() = bindLayout(Layouts.emojiScreen) {
    val store = HistoryStore(context, JsonConfig.createJson(), mainScope)

    val pagerBinder = bind<ViewPager>(ViewIds.pager) {
      mainScope.launch {
        val history = store.readCurrent()

        view.adapter = EmojiPagerAdapter(
            history,
            this@bindLayout.context.resources.displayMetrics.widthPixels
        ) {
          selectedEmoji.complete(it)

          // NonCancellable keeps the history write running if mainScope is cancelled.
          mainScope.launch(NonCancellable) {
            // Puts the emoji first and drops its earlier copy. For example, [a, b, c] with b gives
            // [b, a, c].
            store.update { history -> listOf(it) + (history - it) }
          }

          router.popController(this@EmojiScreen)
        }
      }

      androidx.core.view.ViewCompat.setNestedScrollingEnabled(view, true)
    }

    bind<TabLayout>(ViewIds.tabs) {
      view.setupWithViewPager(pagerBinder.view)
    }
  }

  override fun onDestroy() {
    if (!selectedEmoji.isCompleted) {
      selectedEmoji.cancel()
    }

    super.onDestroy()
  }
}
