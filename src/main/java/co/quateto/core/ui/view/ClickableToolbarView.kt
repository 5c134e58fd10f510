/*
 * A clickable toolbar header built from an inflated layout holding a title, subtitle, badge and
 * trailing icon. Callers push text in through setters, which also show or hide the parts and
 * resize the title. Click, long-click and icon-click handlers are wired through small wrappers
 * around lambdas.
 */
package co.quateto.core.ui.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textview.MaterialTextView
import res.R
import app.ui.dpToPx

class ClickableToolbarView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0,
        defStyleRes: Int = 0
) : ConstraintLayout(context, attrs, defStyle, defStyleRes) {

    private val titleView: MaterialTextView

    private val subtitleView: MaterialTextView

    private val badgeView: MaterialTextView

    private val iconView: ImageView

    /**
     * The layout must be inflated before the findViewById calls, or the non-null fields would get
     * no views.
     */
    init {
        inflate(context, R.layout.clickable_toolbar, this)
        titleView = findViewById(R.id.titleView)
        subtitleView = findViewById(R.id.subtitleView)
        badgeView = findViewById(R.id.badgeView)
        iconView = findViewById(R.id.iconView)
        // 12dp on the start and end sides, converted to pixels for the current screen density.
        setPaddingRelative(12.dpToPx(), 0, 12.dpToPx(), 0)
        setBackgroundResource(R.drawable.toolbar_ripple)
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun setSubtitle(subtitle: String?) {
        subtitleView.text = subtitle
        // A blank subtitle such as " " is hidden too, and the title then grows from 16sp to 18sp.
        if (subtitle.isNullOrBlank()) {
            subtitleView.visibility = GONE
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f)
        } else {
            subtitleView.visibility = VISIBLE
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f)
        }
    }

    fun setBadge(badge: String?) {
        badgeView.text = badge
        // Only null hides the badge; an empty string still leaves a visible, empty badge.
        badgeView.visibility = if (badge != null) VISIBLE else GONE
    }

    fun setViewClickable(clickable: Boolean) {
        // Clickable and enabled follow one flag, and the trailing icon is shown only while the
        // view accepts clicks.
        isClickable = clickable
        isEnabled = clickable
        iconView.visibility = if (clickable) VISIBLE else GONE
    }

    fun setOnClick(block: () -> Unit) = setOnClickListener { block() }

    /**
     * A click on the trailing icon runs [block] instead of the content click.
     */
    fun setOnActionClick(block: () -> Unit) = iconView.setOnClickListener { block() }

    /**
     * Returning true consumes the long press, so no normal click fires after it.
     */
    fun setOnLongClick(block: () -> Unit) = setOnLongClickListener {
        block()
        true
    }
}
