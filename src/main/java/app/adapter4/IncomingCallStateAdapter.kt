/*
 * Offers every IncomingCallState value in declaration order, each labeled by the string resource
 * its titleRes points to.
 */
package app.adapter4

import android.content.Context
import app.filter2.ArrayTextAdapter
import co.quateto.analytics.model.filter.IncomingCallState

class IncomingCallStateAdapter : ArrayTextAdapter<IncomingCallState>(IncomingCallState.values()) {
    override fun formatItem(item: IncomingCallState, context: Context, selected: Boolean) =
        context.getString(item.titleRes)
}
