package vi

/**
 * Whether a call was missed.
 */
interface CallStatus {
    val isMissed: Boolean
}
