/*
 * Pairs the available employee sort orders with the telephony flag and exposes a default order.
 */
package co.quateto.analytics.model.parameters

import co.quateto.analytics.model.filter.EmployeesSorting

class EmployeesResultsParameters(
    val sortingOptions: Array<EmployeesSorting>,
    val telephonyAvailable: Boolean
) {

    /**
     * Calling first() on an empty sortingOptions array throws NoSuchElementException.
     */
    fun defaultSorting(): EmployeesSorting = sortingOptions.first()
}
