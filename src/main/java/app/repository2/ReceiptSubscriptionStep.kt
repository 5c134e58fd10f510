/*
 * Handles a successful receipt load by writing the receipt's next payment and trial end dates into
 * the stored company.
 */
package app.repository2

import co.quateto.core.model.ReceiptData
import com.belbero.networking.LoadResult

class ReceiptSubscriptionStep(
    private val repository: CompanyRepository
) : suspend (LoadResult.Success<ReceiptData>) -> Unit {

    override suspend operator fun invoke(response: LoadResult.Success<ReceiptData>) {
        val data = response.payload
        val prefs = repository.prefs.accountRepository
        // CompanyCopyStep is passed as the transform, so the stored company becomes a copy with
        // the receipt's dates.
        prefs.updateData(CompanyCopyStep(data))
    }

}
