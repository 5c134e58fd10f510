package app.res;

import co.quateto.gap.R;

/**
 * Style resource ids.
 */
public final class StyleIds {

    // Theme of the app's alert dialogs
    public static final int DIALOG_THEME = R.style.DialogTheme;
}
