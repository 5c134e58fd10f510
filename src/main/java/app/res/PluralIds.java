package app.res;

import co.quateto.gap.R;

/**
 * Plurals resource ids.
 */
public final class PluralIds {

    // Attachment counts, the noun only: the caller writes the number itself
    public static final int FILES = R.plurals.files;
    public static final int IMAGES = R.plurals.images;

    // Push notification counts, with the number
    public static final int ID_MESSAGE_COUNT = R.plurals.notification_message_count;
    public static final int CHAT_AMOUNT = R.plurals.notification_chat_amount;
    public static final int MESSAGE_AMOUNT = R.plurals.notification_message_amount;
}
