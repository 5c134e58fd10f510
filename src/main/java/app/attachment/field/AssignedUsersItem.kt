/*
 * Shows a property's assigned users as a row of chips inside an outlined field, with a placeholder
 * when the list is empty. The item keeps the users and a total count in a StateFlow. When the
 * holder is attached, it collects that flow and rebuilds the chips on each emission, so a call to
 * setAssigned redraws any bound view. The companion hook wires a click on the whole row to a
 * caller-supplied action.
 */
package app.attachment.field

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.ui.binding.enabled
import app.ui.dpToPx
import app.ui4.addChip
import co.quateto.core.ui.view.OutlineLayout
import com.google.android.material.chip.ChipGroup
import com.mikepenz.fastadapter.listeners.CustomEventHook
import com.belbero.model.AssignedUser
import com.belbero.model.properties.Property
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class AssignedUsersItem(
	override val property: Property,
	val enabled: Flow<Boolean>,
	users: List<AssignedUser>? = null,
	size: Int = 0
) : DecoratedItem<AssignedUsersItem.AssignedHolder>(), ValueField<List<AssignedUser>> {

	override val layoutRes = R.layout.assigned_users
	override val type = R.id.assigned_users

	override val inputChannel: Channel<List<AssignedUser>> = Channel()

	// Internal state that combines the assigned users and overflow
	private val state = MutableStateFlow(OverflowUsers(users ?: emptyList(), size))

	// Current value - list of assigned users
	override val value: List<AssignedUser> get() = state.value.users

	/**
	 * Replaces the state in one step; newSize is the full assignee count and may be larger than
	 * newAssigned.
	 */
	fun setAssigned(newAssigned: List<AssignedUser>, newSize: Int) {
		state.value = OverflowUsers(newAssigned, newSize)
	}

	override fun getViewHolder(v: View) = AssignedHolder(v)

	class AssignedHolder(view: View) : CoroutineViewHolder<AssignedUsersItem>(view) {

		val outline = view as OutlineLayout
		private val chips: ChipGroup = view.findViewById(R.id.chips)
		val placeholder: TextView = view.findViewById(R.id.placeholder)

		override fun onItemAttached(item: AssignedUsersItem) {
			launchBinding(itemView) {
				enabled(item.enabled)
			}

			launchBinding(chips) {
				collectFlow(item.state) { (assigned, size) ->
					val activeChips = assigned.take(MAX_ASSIGNEES)
					// Example: with size 8, five chips are drawn and the overflow chip reads "+3".
					val overflowCount = size - MAX_ASSIGNEES

					// Each emission rebuilds the row from scratch; without this, chips from
					// earlier emissions would stay.
					view.removeAllViews()

					val hasValue = activeChips.isNotEmpty()
					// With an empty list, neither chips nor the overflow chip are added, even if
					// size is above zero.
					if (hasValue) {
						activeChips.forEach { activeUser ->
							view.addView(
								addChip(
									view,
									activeUser.id,
									activeUser.displayName,
									activeUser.glideImage(),
								).apply {
									// Keeps the chip from handling taps itself.
									isClickable = false
								}
							)
						}
						if (size > MAX_ASSIGNEES) {
							view.addView(
								buildOverflowChip(view.context, overflowCount)
							)
						}
					}
					placeholder.isVisible = !hasValue
					outline.updateHintVisibility(hasValue)
				}
			}
		}

		// Only the name-based hint and placeholder text are set here; the chips come from the flow
		// collected in onItemAttached.
		override fun bindView(item: AssignedUsersItem, payloads: List<Any>) {
			outline.setHint(item.property.name)
			placeholder.text = item.property.name
		}

		/**
		 * Builds an overflow chip showing "+N" to indicate additional assignees beyond the displayed limit.
		 */
		private fun buildOverflowChip(context: Context, count: Int): TextView {
			// The view is built from the chip group's context, but its text colour is resolved
			// from the context argument.
			val itemOverflow = chips.context

			val overflow = TextView(itemOverflow).also {
				it.text = "+$count"
				it.gravity = Gravity.CENTER
				TextViewCompat.setTextAppearance(it, R.style.overflow_chip)
				it.setTextColor(ContextCompat.getColor(context, R.color.overflow_chip_text))
				it.layoutParams = ChipGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					28.dpToPx(),
				)
			}
			return overflow
		}
	}

	companion object {

		// Maximum number of assignees to display as chips before showing overflow
		private const val MAX_ASSIGNEES = 5

		// Click hook that runs openAssigned when the item's view is clicked
		fun openAssignedHook(openAssigned: () -> Unit): CustomEventHook<DecoratedItem<*>> =
			object : CustomEventHook<DecoratedItem<*>>() {
				override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
					// Only an exact AssignedHolder qualifies; returning null leaves other holders
					// without the listener.
					if (viewHolder.javaClass == AssignedHolder::class.java) {
						return (viewHolder as AssignedHolder).itemView
					}
					return null
				}

				override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
					(viewHolder as AssignedHolder).itemView.setOnClickListener { openAssigned() }
				}
			}
	}

	/**
	 * totalSize is the count used for the "+N" overflow, not users.size.
	 */
	private data class OverflowUsers(val users: List<AssignedUser>, val totalSize: Int)
}
