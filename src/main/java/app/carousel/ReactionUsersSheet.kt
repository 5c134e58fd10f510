/*
 * A bottom sheet dialog lists the users who reacted to something. On construction it sets its
 * layout and shows the title unless hideTitle is true. It then adds one inflated row per
 * UserReaction to the users container, holding the avatar, the display name, up to three emoji and
 * a count of the remaining reactions. Any view not found by id is skipped instead of causing a
 * failure, so a layout without a container shows no rows.
 */
package app.carousel

import android.content.Context
import android.widget.LinearLayout
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import co.quateto.core.ui.view.avatar.AvatarImageView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textview.MaterialTextView
import com.belbero.model.message.UserReaction
import messenger.DimenRes
import messenger.IdRes
import messenger.IntRes
import messenger.StyleRes
import messenger.ToastMessage

class ReactionUsersSheet(
   context: Context,
   private val users: List<UserReaction>,
   hideTitle: Boolean
) : BottomSheetDialog(context) {

   init {
      this.setContentView(IntRes.reactionUsersSheet)
      if (!hideTitle) {
         val title: TextView? = this.findViewById(IdRes.title)
         if (title != null) {
            title.setText(ToastMessage.reactionsTitle)
         }
      }

      val container: ViewGroup? = this.findViewById(IdRes.usersContainer)
      if (container != null) {
         for (userReaction in users) {
            val item = this.layoutInflater
               .inflate(IntRes.reactionUserItem, container, false) as ViewGroup
            val avatar: AvatarImageView? = item.findViewById(IdRes.avatar)
            if (avatar != null) {
               avatar.avatar = userReaction.user.glideImage()
            }

            val userName: TextView? = item.findViewById(IdRes.userName)
            if (userName != null) {
               userName.text = userReaction.user.displayName
            }

            // At most three reactions are shown per user; the rest are summed up below.
            for (reaction in userReaction.reactions.take(3)) {
               // The emoji views are appended after the row's inflated children, so they follow
               // the name in insertion order.
               val emoji = MaterialTextView(context)
               emoji.text = reaction.code
               emoji.setTextSize(1, 16.0F)
               emoji.setTextColor(-16777216)
               val emojiParams = LinearLayout.LayoutParams(-2, -2)
               emojiParams.marginStart = context.resources.getDimensionPixelSize(DimenRes.reactionMargin)
               emojiParams.gravity = 16
               item.addView(emoji, emojiParams)
            }

            if (userReaction.reactions.size > 3) {
               val moreText = TextView(context)
               // For five reactions, three emoji are shown and the string receives 5 - 3 = 2 as
               // its argument.
               moreText.text = context.getString(ToastMessage.moreReactions, userReaction.reactions.size - 3)
               TextViewCompat.setTextAppearance(moreText, StyleRes.moreReactionsText)
               val moreParams = LinearLayout.LayoutParams(-2, -2)
               moreParams.marginStart = context.resources.getDimensionPixelSize(DimenRes.reactionMargin)
               moreParams.gravity = 16
               item.addView(moreText, moreParams)
            }

            container.addView(item)
         }
      }
   }
}
