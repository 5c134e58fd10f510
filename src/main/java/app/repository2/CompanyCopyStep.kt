/*
 * Builds a company updater that replaces only the next payment and trial end timestamps with the
 * receipt's values.
 */
package app.repository2

import co.quateto.core.model.ReceiptData
import com.belbero.model.company.Company

class CompanyCopyStep(
    private val data: ReceiptData
) : suspend (Company) -> Company {

    override suspend operator fun invoke(company: Company): Company {
        return company.copy(
            nextPaymentAt = data.receipt.nextPaymentAt,
            trialEndAt = data.receipt.trialEndAt
        )
    }

}
