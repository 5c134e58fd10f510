package client.screen

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.attachment.field.AssignedUsersItem
import app.attachment.field.ChipsFieldItem
import app.attachment.field.EmailFieldItem
import app.attachment.field.PhoneNumberItem
import app.attachment.field.TagsFieldItem
import app.attachment.field.UserInfoItem
import app.feed.item.EntityFieldsItem
import app.items3.DecoratedItem
import com.belbero.model.user.User
import com.belbero.model.properties.EntityType
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.listeners.EventHook

// The client form's rows' event hooks under the names the client screens give them.

fun PhoneNumberItem.Companion.createDelegate(
    onChatAction: (String) -> Unit,
    onSendAction: (String) -> Unit,
    onAddAction: (PhoneNumberItem) -> Unit,
    onRemoveAction: (PhoneNumberItem) -> Unit,
): EventHook<DecoratedItem<*>> = create(onChatAction, onSendAction, onAddAction, onRemoveAction)

fun EmailFieldItem.Companion.createDelegate(
    onChatAction: (String) -> Unit,
    onAddAction: (EmailFieldItem) -> Unit,
    onRemoveAction: (EmailFieldItem) -> Unit,
): EventHook<DecoratedItem<*>> = create(onChatAction, onAddAction, onRemoveAction)

fun TagsFieldItem.Companion.createDelegate(
    onSelected: (TagsFieldItem) -> Unit,
    onManageAction: (TagsFieldItem) -> Unit,
): EventHook<DecoratedItem<*>> = createBinder(onSelected, onManageAction)

fun AssignedUsersItem.Companion.createDelegate(onSelected: () -> Unit): EventHook<DecoratedItem<*>> =
    openAssignedHook(onSelected)

fun EntityFieldsItem.Companion.createDelegate(onSelected: (EntityType) -> Unit): EventHook<DecoratedItem<*>> =
    createLinkHandler(onSelected)

fun ChipsFieldItem.Companion.createDelegate(onSelected: (ChipsFieldItem<*>) -> Unit): EventHook<DecoratedItem<*>> =
    createSelection(onSelected)

/**
 * A tap on the row of who created the entity opens that user.
 */
fun UserInfoItem.Companion.createDelegate(onSelected: (User) -> Unit): EventHook<DecoratedItem<*>> =
    object : ClickEventHook<DecoratedItem<*>>() {
        override fun onBind(viewHolder: RecyclerView.ViewHolder): View? =
            if (viewHolder is UserInfoItem.Holder) viewHolder.itemView else null

        override fun onClick(v: View, position: Int, fastAdapter: FastAdapter<DecoratedItem<*>>, item: DecoratedItem<*>) {
            (item as? UserInfoItem)?.let { onSelected(it.user) }
        }
    }
