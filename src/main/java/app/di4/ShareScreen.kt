/*
 * Turns an incoming share Intent into an opened chat that carries the shared text and files. The
 * intent is stored in the screen's argument bundle so the secondary constructor can rebuild the
 * screen from it. Parsing starts once a context exists, and its result is kept in a deferred. The
 * layout then either jumps straight to the chat named by a direct-share shortcut extra, or shows a
 * chat picker whose selection, confirmed with the floating button, opens that chat.
 */
package app.di4

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import app.dialogs.LoadingDialog
import app.navigation.NavScreen
import app.navigation.popScreen
import app.navigation.setRootScreen
import app.parcel.EntityLink
import app.select.chats.SelectChatsFragment
import app.ui.binding.bindShow
import app.ui.binding.LifecycleViewBinder
import app.ui.awaitFirst
import co.quateto.gap.R
import co.quateto.core.misc.MessageContent
import co.quateto.core.misc.SharingHandler
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class ShareScreen(private val intent: Intent) : NavScreen(bundleOf(KEY_INTENT to intent)) {
  /**
   * Reads back the bundle written by the primary constructor; a missing or non-Intent value makes
   * the cast throw.
   */
  constructor(bundle: Bundle) : this(bundle.getParcelable<Parcelable>(KEY_INTENT) as Intent)

  /**
   * Completed once from onContextAvailable; both UI paths await it, so acting before parsing
   * finishes waits behind the loading dialog.
   */
  private val chatsDeferred = CompletableDeferred<List<MessageContent>>()

  override fun onContextAvailable(context: Context) {
    super.onContextAvailable(context)
    mainScope.launch {
      val payload = SharingHandler.handleShareIntent(intent)
      chatsDeferred.complete(payload)
    }
  }

  override fun createBinder() =
    bindLayout(R.layout.share_screen) {
      if (intent.hasExtra(Intent.EXTRA_SHORTCUT_ID)) {
        // Opened from a direct-share shortcut: skip chat selection and go straight to that chat.
        rootView!!.findViewById<MaterialToolbar>(R.id.toolbar).visibility = View.GONE
        rootView!!.findViewById<FrameLayout>(R.id.chatsHolder).visibility = View.GONE

        mainScope.launch {
          val payload = LoadingDialog.withLoadingOfValue(this@bindLayout.context) {
            chatsDeferred.await()
          }

          // A non-numeric shortcut ID makes toLong throw; a null ID skips navigation entirely.
          val chatId = intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID)?.toLong()

          if (chatId != null) {
            // Only the first Text and first Files parts are used: a payload with two Text parts
            // keeps just the first text, and one with no Files part gives null attachments.
            val text = payload.filterIsInstance<MessageContent.Text>().firstOrNull()?.text
            val files = payload.filterIsInstance<MessageContent.Files>().firstOrNull()?.files

            navigateTo(EntityLink(chatId, title = text, attachments = files))
            // Removed after navigateTo so this screen no longer sits below the chat.
            rootRouter.popController(this@ShareScreen)
          }
        }
      } else {
        val chatsFr = SelectChatsFragment(null)
        val chatsRouter = getChildRouter(rootView!!.findViewById<FrameLayout>(R.id.chatsHolder))
        chatsRouter.setRootScreen(chatsFr)

        rootView!!.findViewById<MaterialToolbar>(R.id.toolbar).apply {
          setNavigationOnClickListener {
            popScreen(rootRouter)
          }
        }

        with(LifecycleViewBinder(rootView!!.findViewById<FloatingActionButton>(R.id.fab), this@ShareScreen)) {
          // The button is visible only while at least one chat is selected.
          bindShow(chatsFr.selectedItems.map { it.isNotEmpty() })

          view.setOnClickListener {
            owner.lifecycleScope.launch {
              val contentParts = LoadingDialog.withLoadingOfValue(this@bindLayout.context) {
                chatsDeferred.await()
              }

              // Uses only the first selected chat, and pops this screen before navigating.
              val chat = chatsFr.selectedItems.awaitFirst().first()
              rootRouter.popCurrentController()

              val chatId = chat.id
              val text = contentParts.filterIsInstance<MessageContent.Text>().firstOrNull()?.text
              val files = contentParts.filterIsInstance<MessageContent.Files>().firstOrNull()?.files

              navigateTo(EntityLink(chatId, title = text, attachments = files))
            }
          }
        }
      }
    }

  companion object {
    /**
     * Bundle key under which the share Intent is stored and read back.
     */
    private const val KEY_INTENT = "KEY_INTENT"
  }
}
