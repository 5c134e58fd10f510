package app.res;

import co.quateto.gap.R;

/**
 * Menu resource ids.
 */
public final class MenuIds {

    // Toolbar of the opened e-mail: reply, call, message, client
    public static final int email = R.menu.email;
}
