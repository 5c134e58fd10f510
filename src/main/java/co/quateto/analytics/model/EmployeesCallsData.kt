/*
 * Holds total and per-employee calls; after deserialization, each employee's maxValue is set to
 * the largest callsCount, and a null list is left untouched.
 */
package co.quateto.analytics.model

import app.parcel.PostDeserializable

data class EmployeesCallsData(
    val total: TotalCalls,
    val employees: List<EmployeeCalls>?
) : PostDeserializable {

    override fun postDeserialization() {
        val max: Int = employees?.maxOfOrNull { it.callsCount } ?: 0
        employees?.forEach {
            it.maxValue = max
        }
    }
}
