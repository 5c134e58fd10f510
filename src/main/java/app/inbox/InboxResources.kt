package app.inbox

import androidx.annotation.ColorRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import co.quateto.gap.R

/** Tints of the unread dot of an inbox request row. */
object InboxColors {
    @ColorRes val unreadNotifiable = R.color.inbox_unread_notifiable
    @ColorRes val unreadMuted = R.color.inbox_unread_muted
}

/** Counted words of the preview of an inbox request row. */
object InboxPlurals {
    @PluralsRes val files = R.plurals.files
    @PluralsRes val images = R.plurals.images
}

/** Texts of the preview of an inbox request row. */
object InboxStrings {
    @StringRes val attachmentCount = R.string.inbox_attachment_count
    @StringRes val you = R.string.inbox_you
    @StringRes val systemSender = R.string.inbox_system_sender
    @StringRes val noMessage = R.string.inbox_no_message
}

/** Texts of the rows of the inbox requests list. */
object InboxLabels {
    @StringRes val LOAD_MORE = R.string.inbox_load_more
}
