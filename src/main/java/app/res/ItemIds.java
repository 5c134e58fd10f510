package app.res;

import co.quateto.gap.R;

/**
 * View ids inside list and spinner rows.
 */
public final class ItemIds {

    // Stage drop-down row (R.layout.stage_spinner_drop_down_item)
    public static final int NAME_TEXT = R.id.stage_name;
    public static final int COLOR_VIEW = R.id.stage_color;
}
