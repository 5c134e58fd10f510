package app.res;

import co.quateto.gap.R;

/**
 * Layout resource ids of the start screens.
 */
public final class Layouts {

    public static final int splashScreen = R.layout.screen_splash;

    // E-mail inbox filter
    public static final int inboxFilterScreen = R.layout.screen_inbox_filter;
}
