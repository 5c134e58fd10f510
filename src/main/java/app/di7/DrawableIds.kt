package app.di7

import co.quateto.gap.R

/**
 * Drawables of the call rows: the blank name placeholder and the thread label's icons.
 */
object DrawableIds {
    val namePlaceholder = R.drawable.name_placeholder
    val threadIcon = R.drawable.count_drawable
    val unreadDot = R.drawable.unread_drawable
}
