/*
 * A collapsible section header that inflates its own layout and shows a title, a subtitle, a
 * toggle icon and a help button. Clicks on the whole view go to toggleListener and clicks on the
 * help button go to helpListener. The view never flips its own state: the owner must call
 * setToggled to change the icon.
 */
package co.quateto.analytics.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import resources.R

class AnalyticsTitleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    private var toggled: Boolean = false

    /**
     * Each of these getters runs findViewById on every access; none of them caches the child view.
     */
    private val helpButton: View get() = findViewById(R.id.helpButton)
    private val toggleIcon: ImageView get() = findViewById(R.id.toggleIcon)
    private val titleText: TextView get() = findViewById(R.id.titleText)
    private val subtitleText: TextView get() = findViewById(R.id.subtitleText)

    init {
        // Inflation must come first, because the helpButton lookup below needs the inflated
        // children.
        View.inflate(context, R.layout.view_analytics_title, this)
        // 16dp converted to pixels, for example 32px at density 2.0. The bottom padding is left at
        // zero.
        val padding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            16f,
            context.resources.displayMetrics
        ).toInt()
        setPaddingRelative(
            padding,
            padding,
            padding,
            0
        )
        setOnClickListener(::onToggleClick)
        helpButton.setOnClickListener(::onHelpClick)
    }

    /**
     * Updates only the stored flag and the icon; it never calls toggleListener.
     */
    fun setToggled(value: Boolean) {
        toggled = value
        val resId = if (toggled) {
            R.drawable.ic_toggled
        } else {
            R.drawable.ic_untoggled
        }
        toggleIcon.setImageResource(resId)
    }

    var toggleListener: (() -> Unit)? = null

    private fun onToggleClick(view: View) {
        toggleListener?.invoke()
    }

    var helpListener: (() -> Unit)? = null

    private fun onHelpClick(view: View) {
        helpListener?.invoke()
    }
    var title: CharSequence
        get() = titleText.text
        set(value) {
            titleText.text = value
        }
    var subtitle: CharSequence
        get() = subtitleText.text
        set(value) {
            subtitleText.text = value
        }

}
