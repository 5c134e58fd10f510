package app.res;

import co.quateto.gap.R;

/**
 * Layout resource ids of the main screen.
 */
public final class Layout {

    // The bottom tabs and the container of the tab screens
    public static final int MAIN_FRAGMENT = R.layout.fragment_main;

    // Admin companies screen
    public static final int ADMIN_COMPANIES = R.layout.screen_admin_companies;
}
