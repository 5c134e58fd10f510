/*
 * Builds and binds the rows of a selectable user list. The create function maps each kind of
 * selectable user (tag group, existing user, new user) to a row with a title, a subtitle, an image
 * or icon, and the search highlight. Holder shows these, puts a tinted circle behind tag group
 * icons, mirrors the selection in the checkbox and follows the online flow. Row ids are derived
 * from the user's id, both in generateId and in the id provider. The click hooks register the
 * whole row and its checkbox as click targets.
 */
package assigned

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import ui.select.SelectionClickHook
import app.ui.getTintedDrawable
import app.ui.hashCodeInt
import app.ui.hashCodeLong
import app.ui.highlightText
import co.quateto.core.misc.OnlineProvider
import co.quateto.core.model.SelectableUser
import co.quateto.core.ui.view.avatar.AvatarImageView
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.radiobutton.MaterialRadioButton
import com.belbero.model.GlideImage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import java.text.Collator
import java.util.Comparator
import java.util.Locale

class SelectableUserItem(
    val user: SelectableUser,
    private val name: CharSequence,
    private val email: CharSequence,
    private val image: GlideImage?,
    private val icon: Drawable?,
    private val highlight: String?,
    private val onlineProvider: OnlineProvider
) : DecoratedItem<SelectableUserItem.Holder>() {
    companion object {
        /**
         * Names are compared with Russian collation rules, not by raw character codes.
         */
        private val COLLATOR = Collator.getInstance(
            Locale("ru")
        )

        private val NAME_COMPARATOR =
            Comparator<SelectableUserItem> { a, b -> COLLATOR.compare(a.name.toString(), b.name.toString()) }

        fun create(
            context: Context,
            user: SelectableUser,
            onlineProvider: OnlineProvider,
            highlight: String?
        ): SelectableUserItem {
            val item = when (user) {
                is SelectableUser.UserTagGroup -> {
                    val name = user.tag.name
                    // The count is followed by the plural form of the members string picked for
                    // that count, so a count of 1 and a count of 5 can use different words.
                    val email =
                        "${user.tag.count} ${context.resources.getQuantityString(R.plurals.members, user.tag.count)}"
                    val icon = R.drawable.ic_group.getTintedDrawable(
                        context,
                        android.R.color.white
                    )
                    val item = SelectableUserItem(
                        user, name, email, null, icon, highlight, onlineProvider
                    )
                    item
                }

                is SelectableUser.ExistingUser -> {
                    val item = SelectableUserItem(
                        user,
                        user.user.nameWithStatus().highlightText(context, highlight),
                        user.user.contact(context).highlightText(context, highlight),
                        user.user.glideImage(),
                        null, highlight, onlineProvider
                    )
                    item
                }

                is SelectableUser.NewUser -> {
                    val item = SelectableUserItem(
                        user,
                        context.getString(R.string.new_user),
                        user.email.highlightText(context, highlight),
                        null,
                        R.drawable.ic_person_add.getTintedDrawable(context),
                        highlight,
                        onlineProvider
                    )
                    item
                }
            }
            // Every row, of whatever kind, gets a divider offset by 72 from the left edge.
            item.setDivider().setLeftOffset(72)
            return item
        }

        fun getItemViewSelectors() =
            listOf(
                SelectionClickHook(pickView = { it.itemView }),
                SelectionClickHook(pickView = { (it as? Holder)?.checkBox })
            )

        /**
         * The user's id alone determines the row id, so a rebuilt item for the same user keeps its
         * row.
         */
        fun stableId(user: SelectableUser) = user.id.hashCodeLong()

        /** The row identifier of [user] ([stableId]), by which the picker finds its row. */
        fun idOf(user: SelectableUser) = stableId(user)

        /** Gives a row that has no identifier yet its user's [stableId] (other rows get -1). */
        fun idProvider() = object : com.mikepenz.fastadapter.utils.DefaultIdDistributor<DecoratedItem<*>>() {
            // Rows that are not user rows get -1.
            override fun nextId(identifiable: DecoratedItem<*>): Long =
                (identifiable as? SelectableUserItem)?.let { stableId(it.user) } ?: -1L
        }
    }

    class Holder(view: View) : CoroutineViewHolder<SelectableUserItem>(view) {
        private val avatar: AvatarImageView = view.findViewById(R.id.photo)
        private val nameText: TextView = view.findViewById(R.id.title)
        private val emailText: TextView = view.findViewById(R.id.subtitle)
        val checkBox: MaterialCheckBox = view.findViewById(R.id.checkBox)
        private val radioButton: MaterialRadioButton = view.findViewById(R.id.radioButton)

        init {
            // Only the checkbox marks selection in this list; the radio button in the shared
            // layout stays hidden.
            radioButton.isVisible = false
        }

        fun bindFlows(item: SelectableUserItem) {
            // The online state is collected through collectSafely under the key "online" and
            // written to the avatar on each emission.
            collectSafely(item.online, "online") { online -> avatar.online = online }
        }

        override fun bindView(item: SelectableUserItem, payloads: List<Any>) {
            with(avatar) {
                this.avatar = item.image
                this.icon = item.icon
                // Tag groups show an icon centred inside a circle tinted with the tag's color.
                // Other rows clear the background and use FIT_CENTER, so a recycled view keeps no
                // tag styling.
                if (item.user is SelectableUser.UserTagGroup) {
                    background = androidx.core.content.ContextCompat.getDrawable(
                        context, R.drawable.bg_circle
                    )?.apply {
                        setTint(item.user.tag.color(context))
                    }
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                } else {
                    background = null
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }
            }

            nameText.text = item.name
            emailText.text = item.email

            // The checkbox is set from the item's selection state on every bind.
            checkBox.isChecked = item.isSelected

            bindFlows(item)
        }
    }

    override val type = R.id.view_type_existing_user
    override val layoutRes = R.layout.item_selectable_user
    override fun generateId(): Long =
        stableId(user)

    /**
     * Only existing users have a live status from the provider; tag groups and new users always
     * emit false.
     */
    private val online: Flow<Boolean> =
        if (user is SelectableUser.ExistingUser) onlineProvider.isOnline(user.user.id)
        else flowOf(false)

    override fun getViewHolder(v: View) = Holder(v)

    /**
     * The highlight is part of equality, so the same user under a new search query compares
     * unequal and its row is bound again with the new highlighting.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true

        if (other is SelectableUserItem) {
            return user == other.user &&
                    highlight == other.highlight
        }

        return false
    }

    /**
     * The hash uses only the user's id, so items for one user with different highlights hash alike
     * while staying unequal.
     */
    override fun hashCode() = user.id.hashCodeInt()
}
