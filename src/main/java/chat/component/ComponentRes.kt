package chat.component

import co.quateto.gap.R

/** Layouts of the suggestion rows shown above the message input. */
object LayoutIds {
    val mentionItem = R.layout.item_mention
    val stageHashtagItem = R.layout.item_stage_hashtag
}

/** Item types and view ids of the suggestion rows. */
object ResourceIds {
    val mentionItemType = R.id.mention_item
    val stageHashtagItemType = R.id.stage_hashtag_item
    val avatar = R.id.avatar
    val name = R.id.name
    val nickname = R.id.nickname
    val archivedIcon = R.drawable.ic_restriction_archived
    val failedIcon = R.drawable.ic_restriction_failed
    val forbiddenIcon = R.drawable.ic_restriction_forbidden
    val successfulIcon = R.drawable.ic_restriction_successful
}

/** Drawables of the suggestion rows. */
object Drawables {
    val mentionIcon = R.drawable.ic_mention
    val mentionBackground = R.drawable.mention_background
}

/** Texts of the chat restriction banner: a title and the banner's action. */
object RestrictionStrings {
    val discussionArchivedTitle = R.string.restriction_discussion_archived
    val dealArchivedTitle = R.string.restriction_deal_archived
    val archivedDescription = R.string.restriction_archived_action
    val failedTitle = R.string.restriction_failed
    val failedDescription = R.string.restriction_reopen_action
    val forbiddenTitle = R.string.restriction_forbidden
    val forbiddenSecondary = R.string.restriction_forbidden_secondary
    val successfulTitle = R.string.restriction_successful
    val successfulDescription = R.string.restriction_reopen_action
}

/** Background colours of the chat restriction banner. */
object StringIds {
    val archivedColor = R.color.restriction_archived
    val failedColor = R.color.restriction_failed
    val successfulColor = R.color.restriction_successful
}

/** Messages of the chat actions that failed. */
object ErrorRes {
    val hideFailed = R.string.chat_hide_failed
    val deleteFailed = R.string.chat_delete_failed
    val leaveFailed = R.string.chat_leave_failed
    val switchNotifications = R.string.chat_switch_notifications_failed
    val switchPin = R.string.chat_switch_pin_failed
    val archiveFailed = R.string.chat_archive_failed
    val editState = R.string.chat_edit_state_failed
    val moveToStage = R.string.chat_move_to_stage_failed
    val editAvatar = R.string.chat_edit_avatar_failed
    val addResponsible = R.string.chat_add_responsible_failed
}

/** The same messages under the names the component's action classes (EditStageTask, EditAvatarTask) show. */
object ChatMessages {
    val stageUpdateFailed = ErrorRes.moveToStage
    val avatarUpdateFailed = ErrorRes.editAvatar
}
