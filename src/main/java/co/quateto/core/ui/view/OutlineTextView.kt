/*
 * Shows read-only text inside the OutlineLayout frame. It places a text view and an optional
 * trailing icon into the frame's container. The text view becomes the container's first child, so
 * its press and focus drive the outline state. setText replaces the text, clears any error, shows
 * the floating hint only for non-empty text and returns the frame to its normal state.
 */
package co.quateto.core.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import app.res.R
import app.ui.dpToPx

class OutlineTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : OutlineLayout(context, attrs, defStyleAttr) {

    private val textView = AppCompatTextView(context)
    private val trailingIcon = AppCompatImageView(context)

    init {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.OutlineTextView)
        // The trailingIcon attribute decides both the icon's visibility and how much end margin
        // the text leaves.
        val hasTrailingIcon = attributes.hasValue(R.styleable.OutlineTextView_trailingIcon)

        TextViewCompat.setTextAppearance(textView, R.style.OutlineTextInput)

        // Runs after OutlineLayout's init, so the hint from XML is already set. It is copied once;
        // later setHint calls do not reach the text view's own hint.
        textView.hint = hintView.text.toString()
        textView.setHintTextColor(colorTextLight)
        val textViewLayoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        textViewLayoutParams.topMargin = 14.dpToPx()
        textViewLayoutParams.bottomMargin = 14.dpToPx()
        textViewLayoutParams.marginStart = 14.dpToPx()
        // 40 leaves room for the 24-unit icon plus its 12-unit end margin; without an icon the
        // margin is 14.
        textViewLayoutParams.marginEnd = (if (hasTrailingIcon) 40 else 14).dpToPx()
        textView.layoutParams = textViewLayoutParams
        // This goes through OutlineLayout.addView into the container, making textView the first
        // child that updateState checks.
        addView(textView)

        val iconSize = 24.dpToPx(trailingIcon.resources)
        val iconViewLayoutParams = LayoutParams(iconSize, iconSize)
        iconViewLayoutParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        iconViewLayoutParams.marginEnd = 12.dpToPx()
        trailingIcon.layoutParams = iconViewLayoutParams
        trailingIcon.visibility = if (hasTrailingIcon) View.VISIBLE else View.GONE
        trailingIcon.imageTintList = ColorStateList.valueOf(colorIcon)
        trailingIcon.setImageDrawable(
            attributes.getDrawable(R.styleable.OutlineTextView_trailingIcon)
        )
        addView(trailingIcon)

        attributes.recycle()
    }

    fun setText(value: String) {
        textView.text = value
        // The error is cleared directly rather than through showError, so the following
        // enterNormalState also restores the helper text.
        error = ""
        // An empty value hides the floating hint, leaving the text view's own hint as the visible
        // label.
        updateHintVisibility(value.length > 0)
        enterNormalState()
    }

    fun getText() = textView.text.toString()
}
