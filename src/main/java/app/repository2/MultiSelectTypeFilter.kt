/*
 * Predicate on MultiSelect values that keeps one only when its dataType field is MULTI_SELECT.
 */
package app.repository2

import com.belbero.model.properties.DataType
import com.belbero.model.properties.PropertyValue

internal object MultiSelectTypeFilter : (PropertyValue.MultiSelect) -> Boolean {

    override fun invoke(propertyValue: PropertyValue.MultiSelect): Boolean =
        propertyValue.dataType == DataType.MULTI_SELECT
}
