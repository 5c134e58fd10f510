/*
 * Keeps the contacts screen's list type, tag and search choices in flows and feeds them to two
 * data stores bound to the host's job. On creation it loads tags, restores the saved filter and
 * applies it. Only applyFilters passes the list type and tag to the client store and saves them,
 * so setting the flows alone reaches no store.
 */
package app.contacts

import android.net.Uri
import app.datastore.SimpleDataStore
import app.datastore.whoCallsBanner
import app.navigation.TaggedCoroutineHost
import app.organizations.ClientsDataSource
import app.organizations.FilterStateRepository
import app.organizations.OrganizationsDataSource
import app.repository2.CustomTagRepository
import client.repository.ClientRepository
import co.quateto.core.model.ClientListType
import co.quateto.core.model.TagOption
import com.belbero.model.contact.Client
import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class ContactsViewModel : TaggedCoroutineHost() {
    private val apiService: ClientRepository by inject()
    private val tagRepository: CustomTagRepository by inject()
    private val filterRepository: FilterStateRepository by inject()
    private val bannerPreferences: SimpleDataStore by inject()

    val clientFilterStore = ClientsDataSource(job)
    val tagFilterStore = OrganizationsDataSource(job)

    val listType = MutableStateFlow(ClientListType.ACTIVE)

    val tagOptions = MutableStateFlow(listOf<TagOption>(TagOption.all))

    val selectedTag = MutableStateFlow<TagOption>(TagOption.all)

    init {
        loadTags()
    }

    /**
     * True when either choice differs from its default, e.g. ACTIVE with a selected tag gives
     * true.
     */
    val hasNonDefaultFilter = combine(listType, selectedTag) { type, tag ->
        type != ClientListType.ACTIVE || tag != (TagOption.all as TagOption)
    }

    private fun loadTags() = scope.launch {
        // A load that returns no data leaves only the all option.
        val customTags = tagRepository.allTags(TagPropertyId.ListTags).data ?: emptyList()
        val allTags = listOf<TagOption>(TagOption.all) + customTags.map { TagOption.Selected(it) }
        val saved = filterRepository.filter
        tagOptions.value = allTags
        listType.value = saved?.clientListType ?: ClientListType.ACTIVE
        // The saved tag is only restored while it is still among the loaded options
        selectedTag.value = if (saved?.tagOption in allTags) saved!!.tagOption else TagOption.all
        applyFilters()
    }

    fun updateSearchQuery(query: String) {
        // An empty query is kept as null here, while both stores still receive the raw empty
        // string.
        searchQuery = query.takeIf { it.isNotEmpty() }
        clientFilterStore.setQuery(query)
        tagFilterStore.setQuery(query)
    }

    fun applyFilters() {
        // Built from the flows' current values, so it reflects any changes made since the last
        // apply.
        val filter = ClientsDataSource.Filter(listType.value, selectedTag.value)
        clientFilterStore.filterState.value = filter
        clientFilterStore.setLoading(true)
        filterRepository.saveFilter(filter)
    }

    /**
     * Restores the defaults in the flows only; applyFilters must follow for the store and the
     * saved filter to change.
     */
    fun resetFilters() {
        listType.value = ClientListType.ACTIVE
        selectedTag.value = TagOption.all
    }

    fun hideBanner() = scope.launch {
        bannerPreferences.whoCallsBanner().setValue(false)
        clientFilterStore.hideBanner()
    }

    suspend fun fetchClient(uri: Uri): LoadResult<Client> = apiService.importAndCreateClient(uri)

    var filterIndex: Int = 0
    var searchQuery: String? = null
        private set

    override fun onCleared() {
        // Both stores are reset before the parent clears its own state.
        clientFilterStore.reset()
        tagFilterStore.reset()
        super.onCleared()
    }
}
