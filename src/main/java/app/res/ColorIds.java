package app.res;

import co.quateto.gap.R;

/**
 * Color resource ids.
 */
public final class ColorIds {

    // Task priorities
    public static final int normalPriority = R.color.priority_normal;
    public static final int importantPriority = R.color.priority_important;
    public static final int veryImportantPriority = R.color.priority_very_important;

    // List dividers
    public static final int DIVIDER = R.color.divider;

    // Notification channel light
    public static final int NOTIFICATION_LIGHT = R.color.notification_light;

    // Tint of the e-mail toolbar icons
    public static final int colorAccent = R.color.accentColor;

    // Dividers between the rows of the in-chat search results
    public static final int ListDivider = R.color.divider;
}
