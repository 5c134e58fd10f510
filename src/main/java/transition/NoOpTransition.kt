/*
 * Handles a controller change with no animation. performChange reports completion at once, without
 * touching the container or the views.
 */
package transition

import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.ControllerChangeHandler

internal class NoOpTransition : ControllerChangeHandler() {
    /**
     * The handler has no state, so a fresh instance is an exact copy.
     */
    override fun copy(): ControllerChangeHandler = NoOpTransition()

    override fun performChange(
        container: ViewGroup,
        from: View?,
        to: View?,
        isPush: Boolean,
        changeListener: ControllerChangeCompletedListener
    ) {
        changeListener.onChangeCompleted()
    }

    override fun isReusable(): Boolean {
        return true
    }
}
