package app.player

import co.quateto.gap.R

/**
 * Icons of the audio player's notification buttons.
 */
object PlayerIcons {
    val play = R.drawable.ic_play
    val pause = R.drawable.ic_pause
    val rewind = R.drawable.ic_rewind
    val fastForward = R.drawable.ic_fast_forward
    val stop = R.drawable.ic_stop
    val notification = R.drawable.ic_notification
}
