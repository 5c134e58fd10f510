package app.organization.screen

import adapter.ItemAdapter
import android.view.View
import app.attachment.field.AssignedUsersItem
import app.attachment.field.TagsFieldItem
import app.coroutines.collectIn
import app.inbox2.ContactItem
import app.navigation.Deeplink
import app.repository2.SimpleDataSource
import com.bluelinelabs.conductor.Router
import com.mikepenz.fastadapter.GenericItem
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.listeners.EventHook
import app.navigation.NavScreen
import app.navigation.ScreenPagerAdapter
import app.ui.binding.CoroutineViewBinder
import app.ui.binding.ViewBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/** The organization card's info page. */
typealias EntityInfoFormScreen = OrganizationScreen

/** The organization card's contacts page. */
typealias EntityContactsScreen = ListScreenFragment

/** The view model the contacts page takes from the card's scope. */
typealias AppHelper = OrganizationViewModel

/** Runs [block] for each value of [flow] while the view is bound. */
fun <T> ViewBinder<*>.observe(flow: Flow<T>, block: suspend (T) -> Unit) = collectFlow(flow, block)

/** The scope of the bound view. */
val CoroutineViewBinder<*>.scope: CoroutineScope get() = binderScope

/** Opens the screen behind [deeplink] on the root router. */
fun NavScreen.openScreen(deeplink: Deeplink) = navigateTo(deeplink, rootRouter)

fun ScreenPagerAdapter.titleResAt(position: Int): Int = getPageTitleRes(position)

/** Opens the screen behind [deeplink] on [router]. */
fun NavScreen.navigate(deeplink: Deeplink, router: Router) = navigateTo(deeplink, router)

fun <V : View> CoroutineViewBinder<V>.getView(): V = view

/** Adds [list] to the adapter as its section at [order]. */
fun <Item : GenericItem> ItemAdapter<Item>.addSource(order: Int, list: IAdapter<Item>) = add(order, list)

/** Adds each event hook to the adapter. */
fun <Item : GenericItem> ItemAdapter<Item>.setDelegates(hooks: List<EventHook<out Item>>) = hooks.forEach { add(it) }

/** Opens the assignees list when the assignees row is tapped. */
fun AssignedUsersItem.Companion.delegate(open: () -> Unit) = openAssignedHook(open)

/** [save] runs on a tap of the tags row, [delete] on its action button. */
fun TagsFieldItem.Companion.delegate(save: (TagsFieldItem) -> Unit, delete: (TagsFieldItem) -> Unit) =
    createBinder(showTags = save, addTags = delete)

/** The tag list of [fieldId] for the organization, starting from the [selected] tags. */
fun PropertyListParcel(fieldId: String, organizationId: Long, selected: List<Long>) =
    app.parcel.PropertyListParcel(propertyId = fieldId, primaryId = organizationId, initialIds = selected)

/** The tag picker of [fieldId] for the organization, starting from the [selected] tags. */
fun PropertyListFlagParcel(fieldId: String, organizationId: Long, selected: List<Long>) =
    app.parcel.PropertyListFlagParcel(propertyId = fieldId, primaryId = organizationId, initialIds = selected)

fun <T> collectIn(flow: Flow<T>, scope: CoroutineScope, action: suspend (T) -> Unit) = flow.collectIn(scope, action)


/** Opens the screen behind [deeplink] on [router]. */
fun NavScreen.handleItemAction(deeplink: Deeplink, router: Router) = navigateTo(deeplink, router)

/** A long press on a contact row runs [onPress] with its item. */
fun ContactItem.Companion.itemPressHook(onPress: (ContactItem) -> Unit) = createLongClickBinder(onPress)

/** Whether the list shows rows, its empty view or its loading view. */
fun SimpleDataSource<*>.state() = loadStateFlow
