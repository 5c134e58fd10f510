/*
 * Names each kind of realtime event and pairs it with the dotted string key that identifies it,
 * grouped by domain such as chats, messages, calls, clients and tasks. The key field holds that
 * string form, and the NotificationEvent subclasses in this package carry an EventKey as their key
 * property. Constant names and keys do not follow one pattern, so read the string rather than
 * inferring it from the name.
 */
package co.quateto.core.model

import kotlinx.serialization.SerialName

enum class EventKey(val key: String) {
    CHAT_CREATE("chat.create"),
    CHAT_UPDATE("chat.update"),
    CHAT_DESTROY("chat.destroy"),
    CHAT_READ("chat.read"),
    /**
     * The key ends in ".deleted", unlike the ".destroy" keys beside it.
     */
    CHAT_DELETE("chat.deleted"),

    REACTION_CREATE("reaction.create"),
    REACTION_DESTROY("reaction.destroy"),

    MEMBER_INVITE("member.invite"),
    MEMBER_KICK("member.kick"),
    MEMBER_KICK_ME("member.kick_me"),
    MEMBER_LEAVE("member.leave"),

    DEAL_RESPONSIBLE_ADDED("deal.responsible_added"),
    DEAL_RESPONSIBLE_REMOVED("deal.responsible_removed"),

    GROUP_TAG_INVITE("group_tag.invite"),
    GROUP_TAG_KICK("group_tag.kick"),

    MESSAGE_CREATED("message.created"),
    MESSAGE_UPDATED("message.updated"),
    MESSAGE_DELETED("message.deleted"),
    MESSAGE_READ_BY_ALL("message.read_by_all"),

    STAGE_CREATED("stage.created"),
    STAGE_UPDATED("stage.updated"),
    STAGE_DESTROYED("stage.destroyed"),
    STAGE_SORTED("stage.sorted"),

    FUNNEL_CREATED("funnel.created"),
    FUNNEL_UPDATED("funnel.updated"),
    FUNNEL_DESTROYED("funnel.destroyed"),

    USER_ONLINE("user.online"),
    USER_OFFLINE("user.offline"),
    USER_UPDATE("user.update"),

    TASK_CREATE("task.create"),
    TASK_UPDATE("task.update"),
    TASK_DELETE("task.delete"),
    TASK_ASSIGN("task.assign"),
    TASK_REVOKE("task.revoke"),

    /**
     * This key has no dotted domain prefix, unlike the other call and phone keys.
     */
    CLIENT_CALL("client_call"),
    CALL_RELEASED("call.released"),
    CALL_FINISHED("call.finished"),
    CALL_ANSWERED("call.answered"),
    CALL_MISSED("call.missed"),
    CALL_UPDATE("call.update"),
    PHONE_CLIENT_UPDATE("phone.client_update"),
    PHONE_UPDATED("phone.updated"),

    /**
     * The constants read CREATE or UPDATE, but their keys use past tense, as in "client.created".
     */
    CLIENT_CREATE("client.created"),
    CLIENT_UPDATE("client.updated"),
    CLIENT_ARCHIVE("client.archived"),
    CLIENT_DELETE("client.deleted"),

    ORGANIZATION_CREATED("organization.created"),
    ORGANIZATION_UPDATED("organization.updated"),
    ORGANIZATION_DELETED("organization.deleted"),

    PROPERTIES_UPDATED("custom_properties.updated"),
    PROFILE_UPDATED("profile.updated"),

    NOTE_UPDATED("note.updated"),
    EMAIL_UPDATED("email.updated"),
    EMAIL_CREATED("email.created"),
    EMAIL_CLIENT_UPDATED("email.client_updated"),

    /**
     * The constant name is past tense, but its key is "company.update".
     */
    COMPANY_UPDATED("company.update"),
    COMPANY_SETTINGS_UPDATED("company_settings.update"),

    PRODUCT_CREATED("customer_item.created"),
    PRODUCT_UPDATED("customer_item.updated"),
    PRODUCT_DELETED("customer_item.deleted"),

    TYPING("typing"),

    ADDON_UPDATE("addon.updated"),

    ACCOUNT_UPDATED("account.updated"),

    SCHOOL_HIDE("school.hide"),
    SCHOOL_SHOW("school.show"),

    THREAD_CREATED("thread.create"),

    INBOX_CREATED("inbox.created"),
    INBOX_UPDATED("inbox.updated"),
    INBOX_DELETED("inbox.deleted"),

    EXTERNAL_MESSAGE_UPDATED("external_message.updated"),

    UNKNOWN(""),
    @SerialName("user.writing")
    USER_WRITING("user.writing"),
}
