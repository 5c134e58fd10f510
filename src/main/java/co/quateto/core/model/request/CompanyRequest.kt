/*
 * Builds a company request whose name and currency sit inside a nested private company object.
 * Callers go through create, since the constructor is private.
 */
package co.quateto.core.model.request

import app.parcel.SerializeNullsProvider

class CompanyRequest private constructor(
    private val company: CompanyRequestCompany
) {

    companion object {
        /**
         * Both arguments default to null, so a caller can pass only one.
         */
        fun create(
            name: String? = null,
            currency: String? = null
        ): CompanyRequest =
            CompanyRequest(
                CompanyRequestCompany(
                    name = name,
                    currency = currency
                )
            )
    }

    /**
     * Reports serializeNulls as false through SerializeNullsProvider.
     */
    private class CompanyRequestCompany(
        val name: String?,
        val currency: String?,
        @Transient override val serializeNulls: Boolean = false
    ) : SerializeNullsProvider

}
