package app.res;

import co.quateto.gap.R;

/**
 * Window background resource ids.
 */
public final class Backgrounds {

    // The activity's window background behind every non-opaque screen
    public static final int BACKGROUND = R.drawable.window_background;
}
