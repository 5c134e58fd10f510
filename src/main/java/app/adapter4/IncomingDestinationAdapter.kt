/*
 * Offers every IncomingDestination value in declaration order, showing each as the string resource
 * named by its titleRes, selected or not.
 */
package app.adapter4

import android.content.Context
import app.filter2.ArrayTextAdapter
import co.quateto.analytics.model.filter.IncomingDestination

class IncomingDestinationAdapter : ArrayTextAdapter<IncomingDestination>(IncomingDestination.values()) {
    override fun formatItem(item: IncomingDestination, context: Context, selected: Boolean) =
        context.getString(item.titleRes)
}
