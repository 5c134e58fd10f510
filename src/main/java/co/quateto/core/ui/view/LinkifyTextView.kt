package co.quateto.core.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import me.saket.bettermovementmethod.BetterLinkMovementMethod

/**
 * A text view whose links are clicked through [OnLinkClickListener]; a link the listener does not
 * claim opens as usual.
 */
class LinkifyTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Called when a link is clicked; returns true when it handled the link.
     */
    interface OnLinkClickListener {
        fun onLinkClick(view: TextView, url: String): Boolean
    }

    private val movementMethod = BetterLinkMovementMethod.newInstance()

    init {
        setMovementMethod(movementMethod)
    }

    fun setOnLinkClickListener(listener: OnLinkClickListener?) {
        movementMethod.setOnLinkClickListener(
            listener?.let { l -> BetterLinkMovementMethod.OnLinkClickListener { view, url -> l.onLinkClick(view, url) } }
        )
    }
}
