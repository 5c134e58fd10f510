package app.res;

import co.quateto.gap.R;

/**
 * Plurals resource ids.
 */
public final class PluralIds {

    // Attachment counts, the noun only: the caller writes the number itself
    public static final int FILES = R.plurals.files;
    public static final int IMAGES = R.plurals.images;
}
