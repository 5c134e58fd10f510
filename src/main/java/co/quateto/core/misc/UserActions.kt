/*
 * Builds an action sheet for one user: each method adds an entry whose tap launches the given
 * suspend block in the supplied scope with that user's id. The dialog is only configured here and
 * is shown by the caller.
 */
package co.quateto.core.misc

import android.content.Context
import com.belbero.model.user.User
import dialog.ActionSheetDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import res.R

class UserActions(
    context: Context,
    private val scope: CoroutineScope,
    private val user: User
) {
    @JvmField
    val dialog = ActionSheetDialog(context)

    init {
        dialog.setTitleText(R.string.user_actions_title)
    }

    fun editorRights(enable: Boolean, block: suspend (Long) -> Unit) {
        // Only the label depends on enable; the block receives the same user id either way.
        val labelId = if (enable) R.string.editor_rights_grant else R.string.editor_rights_revoke
        dialog.addAction(R.drawable.ic_editor_rights, labelId) {
            scope.launch {
                block(user.id)
            }
        }
    }

    fun kick(block: suspend (Long) -> Unit) {
        dialog.addAction(R.drawable.ic_kick, R.string.kick_user) {
            scope.launch {
                block(user.id)
            }
        }
    }

    /**
     * Unlike the other actions, the caller chooses the label resource.
     */
    fun transferOwnership(labelId: Int, block: suspend (Long) -> Unit) {
        dialog.addAction(R.drawable.ic_transfer_ownership, labelId) {
            scope.launch {
                block(user.id)
            }
        }
    }
}
