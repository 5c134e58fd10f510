/*
 * Exposes a searchable list of admin companies and a logout action. Each new searchQuery value
 * passes through debounce(1000L), then switchMap swaps to the LiveData that loadCompanies returns
 * for that query, so only the latest query's result is observed. Non-success results are dropped
 * and distinct() is applied before the result becomes list items. logout turns the repository's
 * boolean answer into a navigation result.
 */
package calreNex

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import app.companies.CalreNexRepository
import app.companies.ProfileRepository
import app.feed.item.AdminCompanyItem
import app.feed.item.AdminEmployeeItem
import app.items3.DecoratedItem
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.ui3.BackAction
import app.ui3.CloseAction
import co.quateto.core.model.AdminCompany
import com.belbero.model.bootstrap.IdToken
import com.belbero.networking.LoadResult
import livedata.debounce
import livedata.distinct
import livedata.filter
import livedata.map
import org.koin.core.component.inject

class CalreNexViewModel : TaggedCoroutineHost() {

    private val companyRepository: CalreNexRepository by inject()

    private val logoutService: ProfileRepository by inject()

    val searchQuery = MutableLiveData<String>()

    val companies: LiveData<List<DecoratedItem<*>>> =
        searchQuery.debounce(1000L)
            .switchMap { companyRepository.loadCompanies(it) }
            .filter(IsSuccessFilter)
            .distinct()
            .map(CompaniesToItemsMapper)

    suspend fun logout(token: String, id: Long): RequestResult {
        val idToken = IdToken(id, token)

        // A true answer from logout yields CloseAction, and false yields BackAction.
        return if (logoutService.logout(idToken)) CloseAction
        else BackAction
    }

    private object IsSuccessFilter : (LoadResult<List<AdminCompany>>) -> Boolean {
        override fun invoke(result: LoadResult<List<AdminCompany>>): Boolean =
            result is LoadResult.Success
    }

    private object CompaniesToItemsMapper : (LoadResult<List<AdminCompany>>) -> List<DecoratedItem<*>> {
        override fun invoke(list: LoadResult<List<AdminCompany>>): List<DecoratedItem<*>> =
            buildList {
                // Null data becomes an empty list. Each company row is followed directly by its
                // employee rows, so the list is grouped by company.
                list.data.orEmpty()
                    .sortedWith(DeletedAtComparator)
                    .forEach { company: AdminCompany ->
                        add(AdminCompanyItem(company))
                        addAll(AdminEmployeeItem.fromCompany(company))
                    }
            }

        /**
         * Orders by deletedAt ascending, with a null deletedAt counted as 0. For example, null,
         * 500 and 200 sort as null, 200, 500, so companies without a deletedAt come before those
         * that have one, as long as the stored millis are positive.
         */
        private object DeletedAtComparator : Comparator<AdminCompany> {
            override fun compare(a: AdminCompany, b: AdminCompany): Int =
                compareValues(
                    a.deletedAt?.millis ?: 0L,
                    b.deletedAt?.millis ?: 0L
                )
        }
    }
}
