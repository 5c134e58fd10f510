package app.res;

import co.quateto.gap.R;

/**
 * Layout resource ids.
 */
public final class LayoutIds {

    // Spinner rows: the collapsed selection view and the rows of its drop-down
    public static final int ITEM = R.layout.spinner_item;
    public static final int DROP_DOWN_ITEM = R.layout.spinner_drop_down_item;
    public static final int spinnerItem = ITEM;
}
