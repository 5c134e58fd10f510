/*
 * Collects drawable ids as int constants in two groups: task priority icons and chat action icons,
 * the latter including paired states such as mute and unmute or pin and unpin.
 */
package app.res;

import co.quateto.gap.R;

/**
 * Icon (drawable) resource ids.
 */
public final class IconIds {

    // Task priorities
    public static final int normalPriority = R.drawable.ic_priority_normal;
    /**
     * Named like the priority colours in ColorIds, so a priority's icon and colour share one
     * constant name across the two classes.
     */
    public static final int importantPriority = R.drawable.ic_priority_important;
    public static final int veryImportantPriority = R.drawable.ic_priority_very_important;

    // Chat actions
    public static final int ICON_ADD_MEMBERS = R.drawable.ic_chat_action_add_members;
    public static final int ICON_ARCHIVE = R.drawable.ic_chat_action_archive;
    public static final int ICON_DELETE = R.drawable.ic_chat_action_delete;
    public static final int ICON_HIDE = R.drawable.ic_chat_action_hide;
    public static final int ICON_LEAVE = R.drawable.ic_chat_action_leave;
    /**
     * These two point at general drawables rather than chat_action ones, so editing those files is
     * not confined to the chat actions.
     */
    public static final int ICON_SETTINGS = R.drawable.ic_settings;
    public static final int ICON_PROFILE = R.drawable.ic_profile;
    public static final int ICON_DEAL_SUCCESSFUL = R.drawable.ic_chat_action_deal_successful;
    public static final int ICON_DEAL_FAILED = R.drawable.ic_chat_action_deal_failed;
    public static final int ICON_MUTE = R.drawable.ic_chat_action_mute;
    public static final int ICON_UNMUTE = R.drawable.ic_chat_action_unmute;
    public static final int ICON_PIN = R.drawable.ic_chat_action_pin;
    public static final int ICON_UNPIN = R.drawable.ic_chat_action_unpin;
    public static final int ICON_NEXT_STAGE = R.drawable.ic_chat_action_next_stage;
}
