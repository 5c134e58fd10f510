/*
 * Builds an action sheet of chat actions, adding a row only when the chat's flags, permissions and
 * funnel allow it. Each method checks its condition once, when it is called, against the chat
 * captured at construction. Tapping a row launches a coroutine in the given scope that runs the
 * caller's block. Archive, delete, hide and leave rows first call a helper with the context and
 * chat, and run the block only when it returns true. The caller picks which rows exist by calling
 * the matching methods on one instance.
 */
package co.quateto.core.misc

import android.content.Context
import app.res.IconIds
import app.res.StringIds
import co.quateto.core.model.Chat
import co.quateto.core.model.DealState
import co.quateto.core.model.SubTypeChat
import co.quateto.core.model.crm.Funnel
import co.quateto.core.model.crm.Stage
import dialog.ActionSheetDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds one dialog per instance, so calling the same method twice adds that row twice.
 */
class ChatActions(
    private val context: Context,
    private val scope: CoroutineScope,
    private val chat: Chat,
    private val chatId: Long,
    private val funnel: Funnel?
) : DialogHost {
    /**
     * The dialog is public so the caller can show it after adding rows; its title is set once in
     * init.
     */
    val dialog = ActionSheetDialog(context)
    init {
        dialog.setTitleText(StringIds.CHAT_ACTIONS_TITLE)
    }

    fun addMembers(block: suspend (Long) -> Unit) {
        // Plain group chats only: deals and one-to-one chats are excluded, and a null permissions
        // object counts as no invite right.
        if (!chat.isDeal && chat.personalInterlocutor == null && chat.permissions?.invite == true) {
            dialog.addAction(IconIds.ICON_ADD_MEMBERS, StringIds.ADD_MEMBERS) {
                scope.launch {
                    block.invoke(chat.id)
                }
            }
        }
    }

    fun archive(block: suspend (Long) -> Unit) {
        // A null funnel passes the plan check, so chats outside any funnel are limited only by the
        // archive permission.
        if (chat.permissions?.archive == true && (funnel == null || !funnel.limitedByPlan)) {
            dialog.addAction(IconIds.ICON_ARCHIVE, StringIds.ARCHIVE) {
                scope.launch {
                    // The check runs inside the coroutine on tap, and the block runs only when
                    // archiveChat returns true.
                    if (archiveChat(context, chat)) {
                        block.invoke(chat.id)
                    }
                }
            }
        }
    }

    fun delete(block: suspend (Long) -> Unit) {
        // Only chats whose subtype is DEAL get a delete row, and only with the delete permission.
        if (chat.chatSubtype == SubTypeChat.DEAL) {
            if (chat.permissions?.delete == true) {
                dialog.addAction(IconIds.ICON_DELETE, StringIds.DELETE) {
                    scope.launch {
                        if (deleteChat(context, chat)) {
                            block.invoke(chat.id)
                        }
                    }
                }
            }
        }
    }

    fun hideChat(block: suspend (Long) -> Unit) {
        // Offered only when the chat has a personal interlocutor, which is the same test that
        // openProfile uses.
        if (chat.personalInterlocutor != null) {
            dialog.addAction(IconIds.ICON_HIDE, StringIds.HIDE_CHAT) {
                scope.launch {
                    if (toggleDiscussion(context, chat)) {
                        block.invoke(chat.id)
                    }
                }
            }
        }
    }

    fun leave(block: suspend (Long) -> Unit) {
        // Both the discussion flag and the leave permission must hold.
        if (chat.isDiscussion) {
            if (chat.permissions?.leave == true) {
                dialog.addAction(IconIds.ICON_LEAVE, StringIds.LEAVE) {
                    scope.launch {
                        if (leaveChat(context, chat)) {
                            block.invoke(chat.id)
                        }
                    }
                }
            }
        }
    }

    fun openChatSettings(block: suspend (Long) -> Unit) {
        if (!chat.personal) {
            // The channel flag is tested first, so a channel gets the channel label even if its
            // subtype is DEAL.
            dialog.addAction(IconIds.ICON_SETTINGS, if (chat.channel) StringIds.CHANNEL_SETTINGS else if (chat.chatSubtype == SubTypeChat.DEAL) StringIds.DEAL_SETTINGS else StringIds.CHAT_SETTINGS) {
                scope.launch {
                    block.invoke(chat.id)
                }
            }
        }
    }

    fun openProfile(block: suspend (Long) -> Unit) {
        if (chat.personalInterlocutor != null) {
            dialog.addAction(IconIds.ICON_PROFILE, StringIds.OPEN_PROFILE) {
                scope.launch {
                    // Passes the interlocutor's id, not the chat id as the other rows do.
                    block.invoke(chat.personalInterlocutor!!.id)
                }
            }
        }
    }

    /**
     * Adds two rows, one reporting SUCCESSFUL and one reporting FAILED, under the same plan check
     * as archive.
     */
    fun switchDealState(block: suspend (DealState) -> Unit) {
        if (chat.chatSubtype == SubTypeChat.DEAL) {
            if (funnel == null || !funnel.limitedByPlan) {
                dialog.addAction(IconIds.ICON_DEAL_SUCCESSFUL, StringIds.DEAL_SUCCESSFUL) {
                    scope.launch {
                        block.invoke(DealState.SUCCESSFUL)
                    }
                }
                dialog.addAction(IconIds.ICON_DEAL_FAILED, StringIds.DEAL_FAILED) {
                    scope.launch {
                        block.invoke(DealState.FAILED)
                    }
                }
            }
        }
    }

    fun switchMute(block: suspend () -> Unit) {
        // Members of a discussion, or deals the user may write to
        if (if (chat.isDiscussion && chat.isMember) true else if (chat.isDeal) chat.permissions?.write == true else false) {
            // Icon and label show the opposite of the current muted state, as the pin row does
            // with favorited.
            dialog.addAction(if (chat.muted) IconIds.ICON_UNMUTE else IconIds.ICON_MUTE, if (chat.muted) StringIds.UNMUTE else StringIds.MUTE) {
                scope.launch {
                    block.invoke()
                }
            }
        }
    }

    fun switchPin(block: suspend () -> Unit) {
        // True for any deal or any chat the user is a member of.
        if (if (chat.isDeal) true else if (chat.isMember) true else false) {
            dialog.addAction(if (chat.favorited) IconIds.ICON_UNPIN else IconIds.ICON_PIN, if (chat.favorited) StringIds.UNPIN else StringIds.PIN) {
                scope.launch {
                    block.invoke()
                }
            }
        }
    }

    fun switchStage(block: suspend (Long, Stage?) -> Unit) {
        if (chat.chatSubtype == SubTypeChat.DEAL) {
            if (funnel == null || !funnel.limitedByPlan) {
                dialog.addAction(IconIds.ICON_NEXT_STAGE, context.getString(StringIds.DEAL_NEXT_STAGE)) {
                    // Stages are read on tap; with a null funnel or no stages the tap does nothing
                    // and no coroutine starts.
                    val stages = funnel?.stages
                    if (!stages.isNullOrEmpty()) {
                        scope.launch {
                            // The block takes a nullable Stage, so it must handle whatever
                            // chooseStage returns, including null.
                            block.invoke(chat.id, chooseStage(context, chat, stages))
                        }
                    }
                }
            }
        }
    }

    /** The name the chat screen uses for [leave]. */
    fun leaveChat(block: suspend (Long) -> Unit) = leave(block)
}
