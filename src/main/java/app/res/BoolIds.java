/*
 * Exposes R.bool ids as int constants; each is only an id, and the switch's true or false value
 * comes from looking that id up in the resources at run time.
 */
package app.res;

import co.quateto.gap.R;

/**
 * Boolean resource ids: the build's feature switches read by app.config.AppFeatures.
 */
public final class BoolIds {

    // Feature switches
    public static final int COMPANY = R.bool.feature_company;
    public static final int DISCUSSIONS = R.bool.feature_discussions;
    public static final int LINKED_TASKS = R.bool.feature_linked_tasks;
    public static final int NAVIGATION_UP = R.bool.feature_navigation_up;
    public static final int ROLE_MANAGEMENT = R.bool.feature_role_management;
    public static final int SIMPLE_TASKS = R.bool.feature_simple_tasks;
    public static final int LITE = R.bool.feature_lite;
    public static final int THEME = R.bool.feature_theme;
    public static final int COMPACT_MODE = R.bool.feature_compact_mode;
    public static final int RESTRICTED = R.bool.feature_restricted;
    public static final int WHO_CALLS = R.bool.feature_who_calls;
    /**
     * A resource renamed in XML must be renamed here too, or the build fails on the missing R
     * field.
     */
    public static final int WHITE_LABEL = R.bool.feature_white_label;
}
