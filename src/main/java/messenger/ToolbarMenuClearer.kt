/*
 * Empties the toolbar menu when the restriction is forbidden. Any other restriction leaves the
 * menu as it is, so items cleared earlier are not restored here.
 */
package messenger

import chat.component.ChatRestriction
import app.ui.binding.CoroutineViewBinder
import com.google.android.material.appbar.MaterialToolbar

internal class ToolbarMenuClearer(
    private val toolbar: CoroutineViewBinder<MaterialToolbar>
) {
    suspend operator fun invoke(value: ChatRestriction) {
        when(value) {
            is ChatRestriction.ForbiddenRestriction -> {
                toolbar.view.menu.clear()
            }
            else -> { }
        }
    }
}
