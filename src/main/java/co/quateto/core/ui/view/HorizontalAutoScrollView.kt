/*
 * A horizontal scroll view that jumps to its right end after every layout pass, so content at the
 * end stays in view.
 */
package co.quateto.core.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView

class HorizontalAutoScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : HorizontalScrollView(context, attrs, defStyle, defStyleRes) {
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        fullScroll(View.FOCUS_RIGHT)
    }
}
