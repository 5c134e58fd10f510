package vi

/**
 * Whether a call was marked as spam.
 */
interface CallDetails {
    val isSpam: Boolean
}
