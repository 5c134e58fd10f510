/*
 * Wraps one Property as an Event with no behavior of its own.
 */
package app.fields.editing

import app.events.Event as Item
import com.belbero.model.properties.Property

class PropertyItem2(@JvmField val property: Property) : Item
