package vi

import app.event.TitleExtras

/**
 * Whether a call was missed; a missed call's title is shown highlighted.
 */
interface CallStatus : TitleExtras {
    val isMissed: Boolean

    override fun isHighlighted() = isMissed
}
