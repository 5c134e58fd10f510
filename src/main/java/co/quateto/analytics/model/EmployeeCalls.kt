/*
 * Holds per-employee call counts; maxValue is mutable so EmployeesCallsData can fill it after
 * parsing.
 */
package co.quateto.analytics.model

import com.belbero.model.user.User

data class EmployeeCalls(
    val user: User,
    val callsCount: Int = 0,
    val performedCallsCount: Int = 0,
    val missedCallsCount: Int = 0,
    var maxValue: Int = 0
)
