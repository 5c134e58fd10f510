package app.res;

import co.quateto.gap.R;

/**
 * Icon (drawable) resource ids.
 */
public final class IconIds {

    // Task priorities
    public static final int normalPriority = R.drawable.ic_priority_normal;
    public static final int importantPriority = R.drawable.ic_priority_important;
    public static final int veryImportantPriority = R.drawable.ic_priority_very_important;
}
