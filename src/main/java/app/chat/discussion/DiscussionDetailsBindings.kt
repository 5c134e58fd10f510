package app.chat.discussion

import android.content.Intent
import android.net.Uri
import app.chat.R
import app.items3.DecoratedItem
import app.ui.binding.CoroutineViewBinder
import app.ui3.ImagePicker
import co.quateto.core.misc.UserActions
import co.quateto.core.ui.view.DefocusingFrameLayout
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import dialog.ActionSheetDialog
import kotlinx.coroutines.flow.Flow

/** The action that opens the direct chat with the sheet's user. */
internal fun UserActions.addDirectChatAction(block: () -> Unit) {
    dialog.addAction(R.drawable.ic_chat, R.string.direct_chat) { block() }
}

/** An action labelled [labelRes] with no icon of its own. */
internal fun UserActions.addAction(labelRes: Int, block: () -> Unit) {
    dialog.addAction(R.drawable.ic_editor_rights, labelRes) { block() }
}

/**
 * The action that removes the sheet's user from the chat; [hasDeals] says their deals are handed
 * on first, which the label tells.
 */
internal fun UserActions.addRemoveAction(hasDeals: Boolean, block: (Long) -> Unit) {
    if (hasDeals) {
        transferOwnership(R.string.remove_member_reassign_deals) { userId -> block(userId) }
    } else {
        kick { userId -> block(userId) }
    }
}

/** The sheet's title. */
internal fun ActionSheetDialog.setHeader(titleRes: Int) = setTitleText(titleRes)

/** Asks for a new picture: from the camera or the gallery. */
internal fun ImagePicker.pickImage() = showSourceDialog()

/** The picked picture, or null for a result that is not the picker's. */
internal fun ImagePicker.handleResult(requestCode: Int, resultCode: Int, data: Intent?): Uri? =
    resultUri(requestCode, resultCode, data)

/** Takes the focus (and the keyboard) off the field holding it; true if one did. */
internal fun DefocusingFrameLayout.defocus(): Boolean = hideKeyboard()

/** The divider decoration of decorated rows. */
internal fun DecoratedItem.Companion.dividerDecoration(): RecyclerView.ItemDecoration = createItemDecoration()

/** Runs [block] with each value of [flow] while the binder's scope lives. */
internal fun <V : View, T> CoroutineViewBinder<V>.bind(flow: Flow<T>, block: (T) -> Unit) = collectFlow(flow) { block(it) }

/** Koin's scope registry (the root scope among them), under the name Koin 2 gave its field. */
@OptIn(org.koin.core.annotation.KoinInternalApi::class)
internal val org.koin.core.Koin._scopeRegistry: org.koin.core.registry.ScopeRegistry get() = scopeRegistry

/** Runs [onClick] when the add-members row's button is tapped. */
internal fun app.deals.list.ActionButtonItem.Companion.clickHook(onClick: (app.deals.list.ActionButtonItem) -> Unit) =
    createClickHook(onClick)

/** Row tap ([onItemClick]) and long press ([onItemLongClick]) of member rows. */
internal fun app.items2.UserItem.Companion.clickHooks(
    onItemClick: (app.items2.UserItem) -> Unit,
    onItemLongClick: (app.items2.UserItem) -> Unit,
) = create(onItemClick, onItemLongClick)
