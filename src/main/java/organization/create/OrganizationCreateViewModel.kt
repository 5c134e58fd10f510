/*
 * Builds the organization creation form and submits it. loadProperties turns the organization
 * property definitions from the data store into field items published through properties, and
 * reuses items already in the list so typed values survive a rebuild after a
 * PropertiesUpdatedEvent. createOrganization reads the NAME, INN and CUSTOM values back from those
 * items, sends one request through the repository and reports the outcome on events: the new id on
 * success, or field errors and a toast on failure. If the list is still empty, the request carries
 * a null name and inn and no properties.
 */
package organization.create

import app.ui3.NoAction
import app.ui3.LongValueAction as OrganizationCreatedAction
import app.ui3.ToastMessage
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.analytics.ListType
import android.content.Context
import co.quateto.core.model.OrganizationRequest
import co.quateto.core.model.PropertiesUpdatedEvent
import co.quateto.core.model.PropertyRequest
import co.quateto.core.model.organizationErrors
import com.belbero.model.contact.Organization
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.PropertyType
import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.LoadResult
import app.config.AppSettings as DataStore
import app.route.SocketClient as EventBus
import app.attachment.field.AttachmentsFieldItem
import app.attachment.field.DateFieldItem
import app.attachment.field.LinkFieldItem
import app.attachment.field.PropertyItem
import app.attachment.field.SimpleFieldItem
import app.attachment.field.TagsFieldItem
import app.feed.item.ButtonItem
import app.feed.item.EntityFieldsItem
import app.items3.DecoratedItem
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.NonCancellable
import org.koin.core.component.inject
import organization.R
import app.organization.OrganizationRepository
import app.results.saveOrganizations
import app.selection.UserSelectionRequest
import app.repository2.CustomTagRepository
import app.navigation.TaggedCoroutineHost
import app.navigation.RequestResult as UiEvent

/**
 * organizationSource is used only as the analytics "from" value; shareOnCreate decides whether the
 * created organization is also passed to UserSelectionRequest.saveOrganizations.
 */
class OrganizationCreateViewModel(
  private val organizationSource: ListType,
  private val shareOnCreate: Boolean
) : TaggedCoroutineHost() {

  private val organizationRepository: OrganizationRepository by inject()
  private val tagRepository: CustomTagRepository by inject()
  private val dataStore: DataStore by inject()
  private val context: Context by inject()
  private val eventBus: EventBus by inject()

  private val _properties = MutableStateFlow<List<DecoratedItem<*>>>(emptyList())
  val properties: MutableStateFlow<List<DecoratedItem<*>>>
    get() = _properties

  private val _events = Channel<UiEvent>(Channel.UNLIMITED)
  val events: Channel<UiEvent>
    get() = _events

  init {
    loadProperties()

    // The listener is tied to scope; only property updates for ORGANIZATION rebuild the form, and
    // every other event is ignored.
    eventBus.listen(scope) { event ->
      when (event) {
        is PropertiesUpdatedEvent -> {
          if (event.trackable.entityType == EntityType.ORGANIZATION) loadProperties()
        }
        else -> Unit
      }
    }
  }

  fun createOrganization() {
    // With NonCancellable, the request and the handling of its result run to the end even if scope
    // is cancelled after the call.
    scope.launch(Dispatchers.IO + NonCancellable) {
      // Only PropertyItem entries are read; any other entry in the list is skipped.
      val items = _properties.value.filterIsInstance<PropertyItem<out Any>>()

      val name = items.firstOrNull { it.property.field == PropertyType.NAME }?.getValue()
      val inn = items.firstOrNull { it.property.field == PropertyType.INN }?.getValue()

      // Custom fields send the raw value keyed by property id, while name and inn use getValue.
      val propertyRequests = items.filter { it.property.field == PropertyType.CUSTOM }.map { item ->
        PropertyRequest(id = item.property.id, value = item.getRawValue())
      }

      val request = OrganizationRequest.create(
        name = name,
        inn = inn,
        properties = propertyRequests
      )

      when (val result = organizationRepository.create(request)) {
        is LoadResult.Success -> {
          AnalyticsTracker.track(AnalyticsEvent.ORGANIZATION_CREATED, mapOf("from" to organizationSource))

          if (shareOnCreate) {
            UserSelectionRequest.saveOrganizations(listOf(result.payload))
          }

          // The channel is unlimited, so this send never waits for a collector.
          _events.send(OrganizationCreatedAction(result.payload.id))
        }
        is LoadResult.Failure -> {
          reportCreateFailure(result, items)

          // Only the first ButtonItem in the list is re-enabled, so the form can be submitted
          // again after a failure.
          val saveButton = _properties.value.firstOrNull { it is ButtonItem } as? ButtonItem
          saveButton?.enabled?.value = true
        }
        else -> Unit
      }
    }
  }

  /**
   * The four callbacks route errors to the NAME field, the INN field, a custom field matched by
   * property id, or a general toast. message starts as NoAction, so one event is always sent; if
   * the toast callback fires more than once, the last text wins.
   */
  private suspend fun reportCreateFailure(result: LoadResult.Failure<Organization>, items: List<PropertyItem<out Any>>) {
    var message: UiEvent = NoAction

    result.organizationErrors(
      { text -> items.firstOrNull { it.property.field == PropertyType.NAME }?.setValue(text) },
      { text -> items.firstOrNull { it.property.field == PropertyType.INN }?.setValue(text) },
      { id, text -> items.firstOrNull { it.property.id == id }?.setValue(text) },
      { text -> message = ToastMessage(text = text) }
    )

    _events.send(message)
  }

  /**
   * Items are matched by field type for NAME and INN and by item class plus property id for custom
   * fields; a match is reused, otherwise a new empty item is made. The output follows the order of
   * the property definitions, and unsupported fields or data types get no item.
   */
  private fun loadProperties() = scope.launch(Dispatchers.IO) {
    val enabled = flowOf(true)

    val properties = dataStore.contactRepository.propertiesOf(EntityType.ORGANIZATION)
    // On the first load this is empty, so every field is created fresh.
    val items = _properties.value.filterIsInstance<PropertyItem<out Any>>()

    val propertyFields = mutableListOf<DecoratedItem<*>>()

    properties.forEach { property ->
      when (property.field) {
        PropertyType.NAME -> propertyFields.add(
          items.firstOrNull { it is SimpleFieldItem && it.property.field == PropertyType.NAME } as? SimpleFieldItem
            ?: SimpleFieldItem(property, null, enabled, R.drawable.ic_name)
        )
        PropertyType.INN -> propertyFields.add(
          items.firstOrNull { it is SimpleFieldItem && it.property.field == PropertyType.INN } as? SimpleFieldItem
            ?: SimpleFieldItem(property, null, enabled, R.drawable.ic_inn)
        )
        PropertyType.CUSTOM -> {
          when (property.dataType) {
            DataType.STRING -> propertyFields.add(
              items.firstOrNull { it is SimpleFieldItem && it.property.id == property.id } as? SimpleFieldItem
                ?: SimpleFieldItem(property, null, enabled)
            )
            DataType.NUMBER -> propertyFields.add(
              items.firstOrNull { it is SimpleFieldItem && it.property.id == property.id } as? SimpleFieldItem
                ?: SimpleFieldItem(property, null, enabled, R.drawable.ic_number)
            )
            DataType.DATE -> propertyFields.add(
              items.firstOrNull { it is DateFieldItem && it.property.id == property.id } as? DateFieldItem
                ?: DateFieldItem(property, null, enabled)
            )
            DataType.ATTACHMENT -> propertyFields.add(
              items.firstOrNull { it is AttachmentsFieldItem && it.property.id == property.id } as? AttachmentsFieldItem
                ?: AttachmentsFieldItem(property, emptyList(), enabled)
            )
            DataType.LINK -> propertyFields.add(
              items.firstOrNull { it is LinkFieldItem && it.property.id == property.id } as? LinkFieldItem
                ?: LinkFieldItem(property, null, enabled)
            )
            // The tag search looks up tags for this property id and treats null data as an empty
            // result.
            DataType.MULTI_SELECT -> propertyFields.add(
              items.firstOrNull { it is TagsFieldItem && it.property.id == property.id } as? TagsFieldItem
                ?: TagsFieldItem(
                  property,
                  enabled,
                  { query -> tagRepository.tagsByIds(TagPropertyId.Custom(property.id), query).data ?: emptyList() },
                  emptyList(),
                  job
                )
            )
            else -> Unit
          }
        }
        else -> Unit
      }
    }

    // The save button goes after all fields; the offset of 20 is applied to the fields and the
    // button, but not to the EntityFieldsItem added below.
    propertyFields.add(ButtonItem(R.string.save))
    propertyFields.forEach { it.setTopOffset(20) }

    // The entity fields item is appended only when the profile's isUser flag is false.
    if (!dataStore.profile.isUser) {
      propertyFields.add(EntityFieldsItem.create(context, EntityType.ORGANIZATION))
    }

    // The whole list is swapped in a single assignment, so collectors never see a partly built
    // form.
    _properties.value = propertyFields
  }

}
