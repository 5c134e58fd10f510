package app.inbox2

import co.quateto.gap.R

/** View ids of the contact row. */
object ViewIds {
    val viewType = R.id.contact_item
    val titleView = R.id.contact_title
    val subtitleView = R.id.contact_subtitle
    val relatedView = R.id.contact_related
    val creatorLayout = R.id.contact_creator_layout
    val creatorAvatar = R.id.contact_creator_avatar
    val creatorName = R.id.contact_creator_name
    val contactsContainer = R.id.contact_details_container
    val tagsContainer = R.id.contact_tags
}

/** Layouts of the contact row and of one contact detail line. */
object LayoutRes {
    val contactItem = R.layout.contact_item
    val contactView = R.layout.contact_detail_view
}

/** Strings of the contact rows. */
object AppUtils {
    val contactEmptyName = R.string.contact_empty_name
    val clientsHeader = R.string.pager_title_clients
    val organizationsHeader = R.string.pager_title_organizations
    val innLabel = R.string.contact_inn_label
    val emptyRelatedContacts = R.string.contact_no_clients
}

/** Text appearances of the contact row. */
object TextStyles {
    val overflowChip = android.R.style.TextAppearance_Small
}

/** Drawables of the contact row. */
object AppHelper {
    val contactBackground = R.drawable.contact_placeholder_background
    val creatorPlaceholder = R.drawable.ic_inbox_avatar_40dp
    val creatorNameBackground = R.drawable.contact_placeholder_background
}

/** Icons of the client's phone and e-mail lines. */
object ContactDetailType {
    val PHONE = R.drawable.ic_phone_colored_20dp
    val EMAIL = R.drawable.ic_mail_colored_20dp
}

/** Tint colours of the contact detail icons and the tag chips. */
object ContactDetailStyle {
    val DEFAULT = R.color.contact_detail_default
    val TELEGRAM = R.color.contact_detail_telegram
    val INSTAGRAM = R.color.contact_detail_instagram
    val WHATSAPP = R.color.contact_detail_whatsapp
    val overflowTextColor = R.color.contact_detail_default
    val chipTextColor = R.color.contact_chip_text
}
