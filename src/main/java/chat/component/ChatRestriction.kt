/*
 * Models a chat restriction as a sealed set of resource ids plus a blocking flag, and turns those
 * ids into UI values for a Context, treating an id of 0 as absent. Each subclass fixes its own
 * ids. ArchivedRestriction picks its title by chat subtype, and NoRestriction is all zeros, so
 * every getter gives null or the fallback for it.
 */
package chat.component

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import co.quateto.core.model.SubTypeChat

sealed class ChatRestriction(@StringRes val titleRes: Int, @StringRes val secondaryRes: Int, val blocking: Boolean, @StringRes val descriptionRes: Int, @DrawableRes val iconRes: Int, @ColorRes val colorRes: Int) {
    /**
     * Gives null rather than resolving id 0, because 0 is never a valid Android resource id.
     */
    fun getDescription(context: Context): String? {
        return if (descriptionRes == 0) {
            null
        } else {
            context.getString(descriptionRes)
        }
    }

    /**
     * With no color id this returns -1, which as an Android ARGB color int is opaque white.
     */
    fun getColor(context: Context): Int {
        return if (colorRes == 0) {
            -0x1
        } else {
            ContextCompat.getColor(context, colorRes)
        }
    }

    /**
     * The blocking flag counts only when a description exists. For example, ForbiddenRestriction
     * and NoRestriction have descriptionRes 0, so they give false whatever flag they were built
     * with.
     */
    fun isBlocking(): Boolean {
        return if (descriptionRes != 0) {
            blocking
        } else {
            false
        }
    }

    fun getIcon(context: Context): Drawable? {
        return if (iconRes == 0) {
            null
        } else {
            ContextCompat.getDrawable(context, iconRes)
        }
    }

    fun getTitle(context: Context): String? {
        return if (titleRes == 0) {
            null
        } else {
            context.getString(titleRes)
        }
    }

    /**
     * DISCUSSION chats get the discussion title. Every other subtype, DEAL included, gets the deal
     * title. No subclass except ForbiddenRestriction sets a secondary text.
     */
    class ArchivedRestriction(blocking: Boolean, chatSubtype: SubTypeChat) : ChatRestriction(if (chatSubtype == SubTypeChat.DISCUSSION) {
        RestrictionStrings.discussionArchivedTitle
    } else {
        RestrictionStrings.dealArchivedTitle
    }, 0, blocking, RestrictionStrings.archivedDescription, ResourceIds.archivedIcon, StringIds.archivedColor)

    class FailedRestriction(blocking: Boolean) : ChatRestriction(RestrictionStrings.failedTitle, 0, blocking, RestrictionStrings.failedDescription, ResourceIds.failedIcon, StringIds.failedColor)

    /**
     * This one has secondary text but no description, so getDescription gives null and isBlocking
     * gives false. Its color is the platform white.
     */
    class ForbiddenRestriction : ChatRestriction(RestrictionStrings.forbiddenTitle, RestrictionStrings.forbiddenSecondary, false, 0, ResourceIds.forbiddenIcon, android.R.color.white)

    /**
     * All ids are 0 and blocking is false, so every getter gives null, -1 or false.
     */
    object NoRestriction : ChatRestriction(0, 0, false, 0, 0, 0)

    class SuccessfulRestriction(blocking: Boolean) : ChatRestriction(RestrictionStrings.successfulTitle, 0, blocking, RestrictionStrings.successfulDescription, ResourceIds.successfulIcon, StringIds.successfulColor)
}
