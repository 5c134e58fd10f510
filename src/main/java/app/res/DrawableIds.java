/*
 * Gives Java callers the drawable ids of the four feed kinds and of the notification action icon
 * as plain int constants.
 */
package app.res;

import co.quateto.gap.R;

/**
 * Drawable resource ids.
 */
public final class DrawableIds {

    // Feed kinds
    public static final int ic_feed_chat = R.drawable.ic_feed_chat;
    public static final int ic_feed_funnel = R.drawable.ic_feed_funnel;
    public static final int ic_feed_task = R.drawable.ic_feed_task;
    public static final int ic_feed_client = R.drawable.ic_feed_client;

    // Notification action icon
    public static final int ID_ACTION_ICON = R.drawable.ic_notification_action;
}
