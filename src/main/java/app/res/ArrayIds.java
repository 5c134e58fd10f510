package app.res;

import co.quateto.gap.R;

/**
 * String array resource ids.
 */
public final class ArrayIds {

    // Names of the twelve months, January first
    public static final int monthNames = R.array.month_names;

    // Image picker sources: camera first, then gallery (ImagePicker picks by index)
    public static final int IMAGE_SOURCES = R.array.image_sources;
}
