/*
 * Spinner that reports user selections and reselections of the current item through one callback
 * taking (position, isReselect). A touch raises the touched flag, and the inner item-selected
 * listener reports a change only while that flag is set, then clears it, so programmatic changes
 * stay silent. The setSelection overrides report a repeated position directly, because the adapter
 * view fires nothing when the position stays the same. An optional click callback can take over
 * taps before the dropdown opens.
 */
package co.quateto.core.ui.view.spinner

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.R
import androidx.appcompat.widget.AppCompatSpinner

class ReselectableSpinner @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyle: Int = R.attr.spinnerStyle
) : AppCompatSpinner(context, attrs, defStyle) {
  // Set on touch so that only selections made by the user are reported as such
  private var touched = false

  /**
   * Returns true to consume the click; false lets the spinner open its dropdown as usual.
   */
  var onClickListener: (() -> Boolean)? = null

  var onItemSelectedListener: ((Int, Boolean) -> Unit)? = null
    set(value) {
      field = value
      if (value == null) {
        setOnTouchListener(null)
        setOnItemSelectedListener(null)
      } else {
        // Returns false so the event still reaches onTouchEvent.
        setOnTouchListener { _, _ ->
          touched = true
          false
        }
        setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
          override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (touched) {
              touched = false
              value.invoke(position, false)
            }
          }

          override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        })
      }
    }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (event.action == MotionEvent.ACTION_UP && onClickListener != null) {
      return performClick()
    }
    return super.onTouchEvent(event)
  }

  override fun performClick(): Boolean {
    val listener = onClickListener
    if (listener != null) {
      if (listener.invoke()) {
        return true
      }
    }
    return super.performClick()
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    when {
      enabled -> {
        background.clearColorFilter()
      }
      else -> {
        // Draws the background in CLEAR mode, so a disabled spinner shows it blank.
        background.setColorFilter(PorterDuffColorFilter(0, PorterDuff.Mode.CLEAR))
      }
    }
  }

  override fun setSelection(position: Int) {
    // Read before super, which makes the two positions equal. With 2 selected, setSelection(2)
    // reports (2, true), while setSelection(3) reports nothing here.
    val same = selectedItemPosition == position
    super.setSelection(position)
    if (same) {
      onItemSelectedListener?.invoke(position, true)
    }
  }

  override fun setSelection(position: Int, animate: Boolean) {
    val same = selectedItemPosition == position
    super.setSelection(position, animate)
    if (same) {
      onItemSelectedListener?.invoke(position, true)
    }
  }

  /**
   * Calls super directly, so the reselect report in the override is skipped.
   */
  fun setSelectionSilently(position: Int) {
    super.setSelection(position, false)
  }
}
