package transition

import android.view.View
import android.view.ViewGroup
import router.Transition

internal class NoOpTransition : Transition() {
    override fun newInstance(): Transition = NoOpTransition()

    override fun animate(
        container: ViewGroup,
        from: View?,
        to: View?,
        isPush: Boolean,
        changeListener: Listener
    ) {
        // Reports completion at once without animating or touching either view.
        changeListener.onComplete()
    }

    override fun isSeamless(): Boolean {
        return true
    }
}
