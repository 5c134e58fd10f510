/*
 * Offers every OutgoingDestination value in declaration order, showing each as the string resource
 * named by its titleRes, selected or not.
 */
package app.adapter4

import android.content.Context
import app.filter2.ArrayTextAdapter
import co.quateto.analytics.model.filter.OutgoingDestination

class OutgoingDestinationAdapter : ArrayTextAdapter<OutgoingDestination>(OutgoingDestination.values()) {
    override fun formatItem(item: OutgoingDestination, context: Context, selected: Boolean) =
        context.getString(item.titleRes)
}
