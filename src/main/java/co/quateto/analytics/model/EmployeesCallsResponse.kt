/*
 * Wraps the EmployeesCallsData payload that employeesCalls returns.
 */
package co.quateto.analytics.model

data class EmployeesCallsResponse(
    val data: EmployeesCallsData
)
