package app.deals.kanban2

import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.config.AppSettings
import app.coroutines.collectIn
import app.deals.kanban.DealsKanban2
import app.deals.kanban.KanbanFilterStore
import app.ui.awaitFirst
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.repository2.CustomTagRepository
import app.repository2.FunnelRepository
import app.selection.UserSelectionRequest
import co.quateto.core.misc.CounterProvider
import co.quateto.core.model.crm.Funnel
import co.quateto.core.model.crm.awaitFunnel
import co.quateto.deals.repository.FunnelFilter
import com.belbero.model.Role
import com.belbero.model.properties.EntityType
import com.belbero.model.tag.TagPropertyId
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class DealsKanbanViewModel : TaggedCoroutineHost() {
	private val funnelRepository: FunnelRepository by inject()
	private val profileSource: AppSettings by inject()
	private val filterStore: KanbanFilterStore by inject()
	private val unreadRepository: CounterProvider by inject()
	private val propertyRepository: CustomTagRepository by inject()

	internal val searchFilter = DealsKanban2(job)

	private val statusFlow = MutableSharedFlow<RequestResult>(1)
	private val funnels = funnelRepository.funnelsFlow()
		.mapNotNull { it.data }
		.filter { it.isNotEmpty() }
		.distinctUntilChanged()
		.shareIn(scope, SharingStarted.Eagerly, 1)

	// -1 until a funnel is chosen
	val selectedFunnelId = MutableStateFlow(-1L)

	val funnel = combine(funnels, selectedFunnelId) { all, id ->
		all.firstOrNull { it.id == id }
	}.filterNotNull()

	val stages = funnel
		.map { it.stages }
		.distinctUntilChanged()

	val funnelUnread = selectedFunnelId.flatMapLatest { id ->
		unreadRepository.getFunnelCounts().map { it[id] }
	}

	val isLoaded = combine(funnels, selectedFunnelId) { all, id ->
		all.any { it.id == id }
	}

	init {
		scope.launch { selectedFunnelId.value = filterStore.readCurrent().funnelId }
		// Checked again once the stored funnel is read: a funnel deleted since is not kept.
		combine(funnels, selectedFunnelId) { all, _ -> all }.collectIn(scope) {
			if (it.none { it.id == selectedFunnelId.value }) selectedFunnelId.value = it.first().id
		}
		selectedFunnelId.collectIn(scope) {
			applyFilter(filterStore.readCurrent().getFunnelFilter(it))
		}
	}

	private suspend fun checkFilter(filter: FunnelFilter): FunnelFilter {
		val funnel: Funnel = funnel.awaitFirst()
		val properties = profileSource.contactRepository.propertiesOf(EntityType.DEAL)
		val fieldIds = funnel.visiblePropertiesIds ?: emptyList()
		val tags = filter.tags.filter {
			fieldIds.isEmpty() || (it.key in fieldIds && properties.any { prop -> prop.id == it.key })
		}.mapValues {
			val allowedTags = propertyRepository.tagsByIds(TagPropertyId.Custom(it.key), it.value)
				.data?.map { it.id } ?: emptyList()
			it.value.filter { it in allowedTags }
		}
		return filter.copy(tags = tags)
	}

	fun applyFilter(filter: FunnelFilter) {
		scope.launch {
			val checked = checkFilter(filter)
			searchFilter.setFilter(checked)
			filterStore.updateData { it.copy(filters = it.filters + (selectedFunnelId.value to checked)) }
		}
	}

	fun applyFunnel(funnelId: Long) {
		selectedFunnelId.value = funnelId
		searchFilter.cancelAll()
		scope.launch {
			filterStore.updateData { it.copy(funnelId = funnelId) }
		}
	}

	fun setSearchText(text: String?) {
		val query = (text.takeIf { text?.length ?: 0 > 2 })
		if (query != searchFilter.searchQuery.value) {
			searchFilter.setSearchQuery(query)
		}
	}

	fun awaitSelectFunnel() = scope.launch {
		UserSelectionRequest.awaitFunnel()?.let {
			applyFunnel(it.id)
			AnalyticsTracker.track(AnalyticsEvent.FUNNEL_SWITCHED)
		}
	}


	suspend fun isAdmin() = profileSource.profileService.readCurrent().role == Role.ADMIN

}
