/*
 * Predicate that is true only for PropertyValue.MultiSelect instances; null gives false.
 */
package app.repository2

import com.belbero.model.properties.PropertyValue

object MultiSelectFilter : (Any?) -> Boolean {

    override fun invoke(value: Any?): Boolean = value is PropertyValue.MultiSelect
}
