/*
 * Builds list rows for mention suggestions, one per user or tag, each carrying the
 * MetaText.MentionText it belongs to. The companion factories turn a User or Tag into an item, and
 * the view holder binds the avatar, a tinted mention icon, the name and an @-prefixed nickname. A
 * color, set only by the tag factory, switches the avatar to a tinted background with a centered
 * icon.
 */
package app.mention

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import androidx.core.content.ContextCompat
import app.items3.DecoratedItem
import app.ui.ContextUtils
import chat.component.Drawables
import chat.component.LayoutIds
import chat.component.MetaText
import chat.component.ResourceIds
import co.quateto.core.ui.view.avatar.AvatarImageView
import com.belbero.model.GlideImage
import com.belbero.model.tag.Tag
import com.belbero.model.user.User

class MentionItem(
	val mention: MetaText.MentionText,
	val id: Long,
	val name: String,
	val nickname: String,
	val image: GlideImage? = null,
	val color: Int? = null,
) : DecoratedItem<MentionItem.MentionViewHolder>() {
	override val layoutRes: Int = LayoutIds.mentionItem
	override val type: Int = ResourceIds.mentionItemType

	override fun generateId(): Long = id

	override fun getViewHolder(v: View): MentionViewHolder = MentionViewHolder(v)

	/**
	 * Hashes only some of the fields that equals compares, so items that are equal still share a
	 * hash code.
	 */
	override fun hashCode(): Int = ContextUtils.hashCodeOf(name, nickname, image)

	/**
	 * Equality ignores id and mention, so two items with the same name, nickname, image and color
	 * count as equal even when they are built from different sources.
	 */
	override fun equals(other: Any?): Boolean = other === this || (other as? MentionItem)
		?.let { it.name == name && it.nickname == nickname && it.image == image && it.color == color }
		?: false


	class MentionViewHolder(itemView: View) : FastAdapter.ViewHolder<MentionItem>(itemView) {
		private val avatarView = itemView.findViewById<AvatarImageView>(ResourceIds.avatar)
		private val nameView = itemView.findViewById<TextView>(ResourceIds.name)
		private val nicknameView = itemView.findViewById<TextView>(ResourceIds.nickname)

		override fun bindView(item: MentionItem, payloads: List<Any>) {
			avatarView.run {
				avatar = item.image
				icon = ContextUtils.getTintedDrawable(Drawables.mentionIcon, context)

				// Both branches set background and scaleType because view holders are reused;
				// without the else branch, a user row could keep the tinted background left by an
				// earlier tag row.
				if (item.color != null) {
					background = ContextCompat.getDrawable(context, Drawables.mentionBackground)
						?.apply { setTint(item.color) }
					scaleType = ImageView.ScaleType.CENTER_INSIDE
				} else {
					background = null
					scaleType = ImageView.ScaleType.FIT_CENTER
				}
			}

			nameView.text = item.name
			nicknameView.text = "@${item.nickname}"
		}


		override fun unbindView(item: MentionItem) {
		}
	}


	companion object {
		/**
		 * A null nickname becomes an empty string, which binds as a bare "@".
		 */
		fun fromUser(user: User, mention: MetaText.MentionText) =
			MentionItem(mention, user.id, user.displayName, user.nickname ?: "", user.glideImage())

		fun fromTag(tag: Tag, mention: MetaText.MentionText, context: Context) =
			MentionItem(
				mention, -tag.id, tag.name,
				tag.name.replace(" ", "_"),
				color = tag.color(context)
			)
	}
}
