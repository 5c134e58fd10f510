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

    // Stage spinner rows (app.filter2.StageAdapter): the selection and the coloured drop-down row
    public static final int STAGE_ITEM = R.layout.stage_spinner_item;
    public static final int STAGE_DROP_DOWN_ITEM = R.layout.stage_spinner_drop_down_item;
}
