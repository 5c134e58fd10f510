package app.res;

import co.quateto.gap.R;

/**
 * View ids of the main activity.
 */
public final class AppHelper {

    // The "no connection" bar above the screens
    public static final int CONNECTION_VIEW = R.id.connection_view;

    // The opened e-mail
    public static final int emailLayout = R.layout.screen_email;
}
