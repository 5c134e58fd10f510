package app.chatmembers

import co.quateto.core.model.SubTypeChat

/**
 * What the current user may do with one member of a chat (in the tag members screen): the chat's
 * kind, whether its ownership may be handed to the member, and the member's own role.
 * The default is a state with no actions, for a chat that is not known.
 */
class MemberState(
    val chatSubtype: SubTypeChat? = null,
    val canTransferOwnership: Boolean = false,
    val canTransferChannelOwnership: Boolean = false,
    val isAdmin: Boolean = false,
    val isCurrentUser: Boolean = false,
    /** The listed users are the tag's members, so a member of the chat through it. */
    val isMember: Boolean = true,
) {
    /** The member is an editor (an admin) of the chat. */
    val isEditor: Boolean get() = isAdmin

    /** The member's editor rights may be given or taken: by the one who may hand the chat on. */
    val canEditRights: Boolean get() = canTransferOwnership && !isCurrentUser

    /** The member may be taken out of the chat: by the one who may hand the chat on. */
    val canRemove: Boolean get() = canTransferOwnership && !isCurrentUser

    /** Whether the sheet has any action for the member. */
    val canManage: Boolean get() = canEditRights || canRemove
}
