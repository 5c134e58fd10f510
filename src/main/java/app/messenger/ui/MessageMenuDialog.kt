package app.messenger.ui

import android.content.Context
import androidx.annotation.StringRes
import co.quateto.gap.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The long-press menu of a message: a plain list of [items], each running its own action when
 * tapped; the title tells the user's own message ([isSelf]) from another's.
 */
class MessageMenuDialog(
    private val context: Context,
    private val items: List<Item>,
    private val isSelf: Boolean
) {
    class Item(@StringRes val title: Int, val onClick: () -> Unit)

    fun show() {
        MaterialAlertDialogBuilder(context)
            .setTitle(if (isSelf) R.string.message_menu_own else R.string.message_menu)
            .setItems(items.map { context.getString(it.title) }.toTypedArray()) { _, which ->
                items[which].onClick()
            }
            .show()
    }
}
