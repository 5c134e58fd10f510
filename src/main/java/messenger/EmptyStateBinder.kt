/*
 * Shows the empty view only for a forbidden restriction and fills it from that restriction's icon,
 * title and secondary text resources. Null hides the view and leaves its old contents in place.
 */
package messenger

import androidx.core.view.isVisible
import app.ui.binding.CoroutineViewBinder
import chat.component.ChatRestriction
import com.belbero.ui.views.EmptyView

internal class EmptyStateBinder(
    private val view: CoroutineViewBinder<EmptyView>
) {
    suspend operator fun invoke(restriction: ChatRestriction.ForbiddenRestriction?) {
        view.view.isVisible = restriction != null
        restriction?.let { restriction ->
            view.view.apply {
                setIconRes(restriction.iconRes)
                setTitleRes(restriction.titleRes)
                setMessageRes(restriction.secondaryRes)
                clearAction()
            }
        }
    }
}
