/*
 * Two incoming-call outcomes, answered or missed, each with a display title resource.
 */
package co.quateto.analytics.model.filter

import resources.R

enum class IncomingCallState(val titleRes: Int) {
    PERFORMED(R.string.incoming_call_state_performed),
    MISSED(R.string.incoming_call_state_missed)
}
