/*
 * Shows a task property's chosen performers as chips in a RecyclerView row and lets a click start
 * a new user selection. The item keeps the current list in a state flow, which the view holder
 * collects to rebuild its chips. The click hook first passes the current list to a caller-supplied
 * callback, then calls waitForUsers. That launches a coroutine which awaits
 * UserSelectionRequest.loadUsers(), stores the result in users and sends it through inputChannel.
 */
package app.task.field

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.attachment.field.PropertyItem
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.ui.binding.enabled
import app.ui4.addChip
import co.quateto.core.ui.view.OutlineLayout
import com.google.android.material.chip.ChipGroup
import com.belbero.model.properties.Property
import com.belbero.model.user.User
import com.belbero.model.user.select.SelectableUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import app.selection.UserSelectionRequest
import resources.ItemDrawables
import resources.ItemLayouts
import resources.ItemStrings
import resources.ViewIds
import app.results.loadUsers
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.listeners.EventHook

class TaskPerformersItem(
    override val property: Property,
    initialUsers: List<User>,
    enabled: Flow<Boolean>,
    parentJob: Job
) : DecoratedItem<TaskPerformersItem.ViewHolder>(),
    PropertyItem<List<User>> {

    val enabledFlow: Flow<Boolean> = enabled
    /**
     * The SupervisorJob is a child of parentJob, so cancelling parentJob cancels pending selection
     * waits, while one failed launch does not cancel the others.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob(parentJob))
    /**
     * waitForUsers writes this list and the view holder redraws from it.
     */
    val users: MutableStateFlow<List<User>> = MutableStateFlow(initialUsers)
    /**
     * Channel() is a rendezvous channel, so each send in waitForUsers suspends until something
     * receives from inputChannel.
     */
    private val usersChannel: Channel<List<User>> = Channel()
    override val inputChannel: Channel<List<User>>
        get() = usersChannel
    override val type: Int = ViewIds.taskPerformers
    override val layoutRes: Int = ItemLayouts.taskPerformers

    /**
     * Only SelectableUser.User entries are kept, so other selectable kinds are dropped before
     * mapping to plain users.
     */
    private fun waitForUsers() = scope.launch {
        val selected = UserSelectionRequest.loadUsers()
            .filterIsInstance<SelectableUser.User>()
            .map { it.user }
        // The state is set before the send because the send may suspend, and the chips should
        // redraw right away.
        users.value = selected
        inputChannel.send(selected)
    }

    override fun setValue(message: String) {
    }

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    class ViewHolder(view: View) : CoroutineViewHolder<TaskPerformersItem>(view) {

        /**
         * The layout's root view must be an OutlineLayout, or this cast throws.
         */
        val outlineLayout = view as OutlineLayout
        val container = itemView.findViewById<ChipGroup>(ViewIds.container)
        val placeholder = itemView.findViewById<TextView>(ViewIds.placeholder)

        override fun onItemAttached(item: TaskPerformersItem) {
            launchBinding(itemView) {
                enabled(item.enabledFlow)
            }
            collectSafely(item.users, "users") { users ->
                placeholder.isVisible = users.isEmpty()
                container.isVisible = users.isNotEmpty()
                outlineLayout.updateHintVisibility(users.isNotEmpty())
                // Each emission carries the full list, so old chips are cleared first; otherwise
                // they would pile up.
                container.removeAllViews()
                for (user in users) {
                    with(user) {
                        container.addView(
                            addChip(
                                container,
                                tag = id,
                                text = shortName(),
                                image = glideImage()
                            )
                        )
                    }
                }
            }
        }

        /**
         * Only the fixed icon and hint are set here, because the chips come from the collection in
         * onItemAttached.
         */
        override fun bindView(item: TaskPerformersItem, payloads: List<Any>) {
            outlineLayout.setIcon(ItemDrawables.users)
            outlineLayout.setHint(ItemStrings.performersHint)
        }
    }

    companion object {
        fun createSelectUsersItem(selectUsers: (List<User>) -> Unit): EventHook<DecoratedItem<*>> = object :
            ClickEventHook<DecoratedItem<*>>() {
            // Returning null for other holders means the click listener is attached only to this
            // item's rows.
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? =
                if (viewHolder is TaskPerformersItem.ViewHolder) viewHolder.itemView else null

            override fun onClick(
                v: View,
                position: Int,
                fastAdapter: FastAdapter<DecoratedItem<*>>,
                item: DecoratedItem<*>
            ) {
                // The cast relies on onBind binding the listener only to
                // TaskPerformersItem.ViewHolder views.
                val performers = item as TaskPerformersItem
                selectUsers(performers.users.value)
                performers.waitForUsers()
            }
        }
    }
}
