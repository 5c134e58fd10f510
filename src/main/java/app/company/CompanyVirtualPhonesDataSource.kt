/*
 * Loads every virtual phone from the API and turns it into list items, split into an active group
 * and an archived group. loadItems runs inside a load operation. It clears the cached phones,
 * fetches, records the outcome in loadingState, then passes the cache to applyPhones. applyPhones
 * partitions the phones by archivedAt and replaces the whole list in one operation. Because the
 * cache is cleared before the fetch, a failed fetch replaces the list with nothing.
 */
package app.company

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.feed.item.PhoneItem
import app.items3.DecoratedItem
import app.items3.ListDataSource
import app.items3.ListDataSource.ItemScope
import app.items3.Operation
import app.module.PhoneSection
import app.parcel.ListState
import co.quateto.core.api.ApiV3Service
import co.quateto.core.model.VirtualPhone
import com.belbero.networking.LoadResult
import com.belbero.networking.LoadResult.Failure
import com.belbero.networking.LoadResult.Success
import com.belbero.networking.suspendRequest
import org.koin.core.component.inject

class CompanyVirtualPhonesDataSource : ListDataSource<DecoratedItem<*>>() {

    private val apiService: ApiV3Service by inject()
    private val context: Context by inject()

    /**
     * Starts as LOADING and becomes LIST after a successful fetch or EMPTY after a failure, even
     * when a successful fetch returns zero phones. postValue lets the loading coroutine write it
     * off the main thread.
     */
    val loadingState = MutableLiveData(ListState.LOADING)

    private val virtualPhones = arrayListOf<VirtualPhone>()

    /**
     * Active phones (archivedAt null) always come before archived ones. Each group is added only
     * when non-empty, so createItems is never called with an empty list. The mapper decides how
     * the combined items reach the list; loadItems wraps them in replaceItems.
     */
    private suspend fun applyPhones(
        scope: ItemScope<DecoratedItem<*>>,
        items: List<VirtualPhone>,
        mapper: (List<DecoratedItem<*>>) -> Operation<DecoratedItem<*>>
    ) {
        val activePhones = items.filter {
            it.archivedAt == null
        }
        val archivedPhones = items.filter {
            it.archivedAt != null
        }

        val decoratedItems = arrayListOf<DecoratedItem<*>>()

        if (!activePhones.isNullOrEmpty()) {
            decoratedItems += PhoneItem.createItems(activePhones, context, PhoneSection.ACTIVE)
        }
        if (!archivedPhones.isNullOrEmpty()) {
            decoratedItems += PhoneItem.createItems(archivedPhones, context, PhoneSection.ARCHIVED)
        }

        scope.append(mapper.invoke(decoratedItems))
    }

    private suspend fun fetchVirtualPhones(): LoadResult<List<VirtualPhone>> {
        return suspendRequest { apiService.getAllVirtualPhones().data }
    }

    override fun loadItems() = loadOperation {
        // Cleared first so a reload never duplicates phones, and a failed fetch leaves nothing to
        // show.
        virtualPhones.clear()

        val virtualPhoneResult = fetchVirtualPhones()
        if (virtualPhoneResult is Success) {
            virtualPhones += virtualPhoneResult.payload
            loadingState.postValue(ListState.LIST)
        } else if (virtualPhoneResult is Failure) {
            loadingState.postValue(ListState.EMPTY)
        }

        applyPhones(this, virtualPhones) {
            Operation.replaceItems(it)
        }
    }

}
