/*
 * Shows styled snackbars one at a time: each request is styled, customized and queued, and a
 * shared dismiss callback shows the next one when the current closes. isShowing marks a snackbar
 * on screen, so only a request into an idle queue calls show itself.
 */
package app.parcel

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.updatePaddingRelative
import androidx.core.widget.TextViewCompat
import co.quateto.gap.R
import app.ui.dpToPx
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import java.util.ArrayDeque
import java.util.Queue
import java.util.concurrent.atomic.AtomicBoolean

object SnackbarHelper {
  private class DismissCallback : Snackbar.Callback() {
    override fun onDismissed(
      transientBottomBar: Snackbar?,
      event: Int
    ) {
      // Show the next queued snackbar, or mark the queue as idle when it is empty.
      pendingSnackbars.poll()?.show() ?: isShowing.set(false)
    }
  }

  /**
   * Snackbars waiting to be shown, in request order.
   */
  private val pendingSnackbars: Queue<Snackbar> = ArrayDeque()
  /**
   * True from the first show until a dismissal finds the queue empty.
   */
  private val isShowing = AtomicBoolean(false)
  private val dismissCallback = DismissCallback()

  @SuppressLint("RestrictedApi")
  private fun styleSnackbar(snackbar: Snackbar) {
    val snackbarLayout = snackbar.view as Snackbar.SnackbarLayout
    val contentLayout = snackbarLayout.getChildAt(0) as ViewGroup
    contentLayout.updatePaddingRelative(start = dpToPx(4), end = dpToPx(4))
    snackbarLayout.background = ContextCompat.getDrawable(
      snackbarLayout.context,
      R.drawable.snackbar_background
    )
    contentLayout
      .children
      .filter { it is MaterialButton }
      .firstOrNull()
      ?.run { TextViewCompat.setTextAppearance(this as MaterialButton, R.style.snackbar_button_text) }
    snackbar.setTextColor(ContextCompat.getColor(snackbarLayout.context, R.color.snackbar_text))
    snackbar.setActionTextColor(ContextCompat.getColor(snackbarLayout.context, R.color.snackbar_action))
  }

  fun showSnackbarRes(
    view: View?,
    @StringRes
    text: Int,
    duration: Int,
    augment: (Snackbar.() -> Unit)?
  ) {
    showSnackbar(view ?: return, view.context.getString(text), duration, augment)
  }

  fun showSnackbar(
    view: View?,
    text: String,
    duration: Int,
    augment: (Snackbar.() -> Unit)?
  ) {
    view ?: return

    val snackbar = Snackbar.make(view, text, duration).apply {
      styleSnackbar(this)
      // Runs after styling so the caller can override colors or add an action.
      augment?.invoke(this)
      addCallback(dismissCallback)
    }
    pendingSnackbars.add(snackbar)
    // getAndSet claims the idle flag atomically; if it was already true, this snackbar stays
    // queued until a dismissal polls it.
    if (isShowing.getAndSet(true) == false) {
      pendingSnackbars.poll()?.show()
    }
  }
}
