package app.res;

import co.quateto.gap.R;

/**
 * Colours of the Custom Tabs browser toolbar.
 */
public final class CustomTabColors {

    public static final int toolbar = R.color.custom_tab_toolbar;
    public static final int secondaryToolbar = R.color.custom_tab_secondary_toolbar;
}
