package organization.create

import app.attachment.field.PropertyItem
import app.attachment.field.TagsFieldItem
import app.attachment.field.TextFieldState
import app.feed.item.ButtonItem
import app.feed.item.EntityFieldsItem
import app.navigation.Deeplink
import app.navigation.NavScreen
import app.navigation.NavigatorRegistry
import app.route.SocketClient
import android.content.Context
import co.quateto.core.model.NotificationEvent
import com.belbero.model.properties.EntityType
import com.bluelinelabs.conductor.Router
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.listeners.EventHook
import kotlinx.coroutines.CoroutineScope
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.ParametersDefinition

/** The field's value as text (name, INN). */
fun PropertyItem<*>.getValue(): String? = value?.toString()

/** The field's value as the server takes it. */
fun PropertyItem<*>.getRawValue(): Any? = value

/** Shows the server's [message] on the field; a null message clears it. */
fun TextFieldState<*>.setValue(message: String?) = setValue(message.orEmpty())

/** Runs [block] for each socket event while [scope] is active. */
fun SocketClient.listen(scope: CoroutineScope, block: suspend (NotificationEvent) -> Unit) = listenOn(scope, block)

/** Adds each event hook to the adapter. */
fun <Item : IItem<*>> adapter.ItemAdapter<Item>.add(hooks: List<EventHook<out Item>>) = hooks.forEach { add(it) }

/** A tap on the create button runs [onClick] with the button's context. */
fun ButtonItem.Companion.create(onClick: (Context, ButtonItem) -> Unit) = createClickHook { item -> onClick(this, item) }

/** A tap on the entity fields link opens the fields of its entity type. */
fun EntityFieldsItem.Companion.create(open: (EntityType) -> Unit) = EntityFieldsItem.createLinkHandler(open)

/** [onEntityListAction] runs on a tap of the tags row, [onEntityListFlagAction] on its action button. */
fun TagsFieldItem.Companion.create(
    onEntityListAction: (TagsFieldItem) -> Unit,
    onEntityListFlagAction: (TagsFieldItem) -> Unit,
) = createBinder(onEntityListAction, onEntityListFlagAction)

fun TagsFieldItem.getProperty() = property

fun TagsFieldItem.getSelectedIds() = selectedIds

/** The tag list of the property for a new entity ([entityId] -1). */
fun PropertyListParcel(propertyId: String, entityId: Long, selectedIds: List<Long>) =
    app.parcel.PropertyListParcel(propertyId = propertyId, primaryId = entityId, initialIds = selectedIds)

/** The tag picker of the property for a new entity ([entityId] -1). */
fun PropertyListFlagParcel(propertyId: String, entityId: Long, selectedIds: List<Long>) =
    app.parcel.PropertyListFlagParcel(propertyId = propertyId, primaryId = entityId, initialIds = selectedIds)

/** Opens this deeplink on [router] through its registered navigator. */
fun Deeplink.navigateTo(router: Router) {
    GlobalContext.get().get<NavigatorRegistry>().getNavigator(this)?.navigateTo(router, this)
}

/** The view model of type [T] from Koin, built on first use with [parameters]. */
inline fun <reified T : Any> NavScreen.injectViewModel(noinline parameters: ParametersDefinition) =
    lazy { getKoin().get<T>(parameters = parameters) }
