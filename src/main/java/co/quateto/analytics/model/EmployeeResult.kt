/*
 * Holds one employee's activity totals from employeesResults; every field except user defaults to
 * zero when the constructor is called from code.
 */
package co.quateto.analytics.model

import com.belbero.model.user.User

class EmployeeResult(
    val user: User,
    val incomingAnswered: Int = 0,
    val incomingMissed: Int = 0,
    val outgoing: Int = 0,
    val callsDuration: Int = 0,
    val successfulDeals: Int = 0,
    val successfulDealsCost: Double = 0.0,
    val failedDeals: Int = 0,
    val doneTasks: Int = 0,
    val dealMessages: Int = 0,
    val createdTasks: Int = 0,
    val createdClients: Int = 0
)
