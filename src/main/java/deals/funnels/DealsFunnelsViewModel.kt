/*
 * Turns the repository's funnel lists into a grouped list for display and handles picking a funnel
 * or toggling its favorite flag. funnelsFlow feeds both funnelItems and canCreateFunnel. Actions
 * run in launched coroutines and report back through events as toasts or a close request.
 */
package deals.funnels

import app.config.AppSettings
import app.deals.DealsStringIds
import app.deals.list.ActionButtonItem
import app.ui.awaitFirst
import app.funnel.FunnelItem
import app.items3.DecoratedItem
import app.selection.UserSelectionRequest
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.repository2.FunnelRepository
import app.ui3.CloseAction
import app.ui3.ToastMessage
import co.quateto.core.misc.CounterProvider
import co.quateto.core.model.crm.Funnel
import co.quateto.core.model.crm.deliverResult
import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class DealsFunnelsViewModel: TaggedCoroutineHost(){
  private val settings: AppSettings by inject()
  private val funnelRepository: FunnelRepository by inject()
  private val session: CounterProvider by inject()

  /**
   * Emissions without data are dropped, so everything downstream only ever sees loaded lists.
   */
  private val funnelsFlow = funnelRepository.funnelsFlow().mapNotNull { it.data }

  /**
   * One-shot UI requests, such as toasts or closing the screen, that collectors react to.
   */
  val events = MutableSharedFlow<RequestResult>()

  /**
   * With 2 favorites and 3 others, this yields a header, fav, fav, a header, then the first other
   * without a divider, then other, other.
   */
  val funnelItems = funnelsFlow.map { funnelList ->
    val funnelItems = funnelList.map { FunnelItem(it, session) }
    funnelItems.forEach { it.isDivider = true }

    val favoriteItems = funnelItems.filter { it.funnel.favorite == true }
    val nonFavoriteItems = funnelItems.filter { it.funnel.favorite != true }
    val items = mutableListOf<DecoratedItem<*>>()
    if (favoriteItems.isNotEmpty()) {
      items.add(ActionButtonItem.create(
        DealsStringIds.favoriteFunnelsHeader,
        if (isAdmin()) DealsStringIds.adminHeaderAction else null,
      ))
      // When no second group follows, the first favorite drops its divider, as the first
      // non-favorite always does.
      if (nonFavoriteItems.isEmpty()) favoriteItems.first().isDivider = false
      items.addAll(favoriteItems)
    }
    if (nonFavoriteItems.isNotEmpty()) {
      // The admin action goes on only one header: this one only when there is no favorites header.
      items.add(ActionButtonItem.create(
        DealsStringIds.otherFunnelsHeader,
        if (isAdmin() && favoriteItems.isEmpty()) DealsStringIds.adminHeaderAction else null,
      ))
      nonFavoriteItems.first().isDivider = false
      items.addAll(nonFavoriteItems)
    }
    items
  }

  suspend fun canCreateFunnel(): Boolean {
    // A missing limit means funnels are unlimited
    val limit = settings.accountService.readCurrent().funnelsLimit ?: Int.MAX_VALUE
    // Waits for the first loaded list, so with a limit of 5 and 5 funnels this returns false.
    return funnelsFlow.awaitFirst().size < limit
  }

  suspend fun isAdmin() = settings.profileService.readCurrent().isAdmin


  /**
   * The result is delivered before CloseAction so the waiting requester gets the funnel before the
   * screen closes.
   */
  fun selectFunnel(funnel: Funnel) = scope.launch {
    UserSelectionRequest.deliverResult(funnel)
    events.emit(CloseAction)
  }

  fun switchFunnelFavorite(funnel: Funnel) = scope.launch {
    val result = funnelRepository.switchFunnelFavorite(funnel.copy(favorite = !funnel.favorite))
    when {
      result is LoadResult.Success && funnel.favorite == true -> events.emit(
        ToastMessage(DealsStringIds.funnelAddedToFavorites)
      )

      result is LoadResult.Success && funnel.favorite != true -> events.emit(
        ToastMessage(DealsStringIds.funnelRemovedFromFavorites)
      )

      // Server error messages take precedence over the generic failure toasts below, because when
      // picks the first matching branch.
      result is LoadResult.Failure && result.apiErrors.errors.isNotEmpty() -> events.emit(
        ToastMessage(text = result.apiErrors.errors.first().message)
      )

      result is LoadResult.Failure && funnel.favorite == true -> events.emit(
        ToastMessage(DealsStringIds.funnelAddToFavoritesFailed)
      )

      result is LoadResult.Failure && funnel.favorite != true -> events.emit(
        ToastMessage(DealsStringIds.funnelRemoveFromFavoritesFailed)
      )
    }
  }
}
