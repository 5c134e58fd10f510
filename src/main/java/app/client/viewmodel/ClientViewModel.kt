/*
 * Backs a screen that views, creates and edits a client as a list of field items. clientFlow loads
 * the client eagerly. loadProperties waits for the first non-loading result, then builds one item
 * per client property and publishes the list to items. In edit mode, the init collector attaches a
 * watcher to every value field. Each watcher turns the field's input into a partial ClientRequest
 * and passes it to save. save and detachOrganization run under the host's mutex, map failures onto
 * field errors through handleErrors, and send any resulting action through the actions channel. In
 * read-only mode, socket property updates reload the fields instead, and a second set of flows
 * derived from organizationLog supplies permissions, assignment state and the tab icon.
 */
package app.client.viewmodel

import android.content.Context
import client.repository.ClientRepository as ContactRepository
import client.repository.ClientRepository as PropertyRepository
import app.resources.AppHelper
import app.di6.IconResourceHolder
import app.ui4.addChip
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.belbero.model.inbox.InboxContact
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import kotlinx.coroutines.flow.filter
import org.koin.core.component.KoinComponent

import app.analytics.AnalyticsEvent
import app.analytics.ListType as AnalyticsSource
import app.analytics.AnalyticsTracker
import upload.UploadAttachTask as AttachUiModel
import app.di6.ContactRequest
import app.client.R
import app.attachment.field.AssignedUsersItem
import app.attachment.field.AttachmentsFieldItem
import app.attachment.field.ChipsFieldItem
import app.attachment.field.PropertyFieldItem as ContactFieldItem
import app.attachment.field.DateFieldItem
import app.attachment.field.EmailFieldItem
import app.attachment.field.LinkFieldItem
import app.attachment.field.OrganizationFieldItem
import app.attachment.field.PhoneNumberItem
import app.attachment.field.SimpleFieldItem
import app.attachment.field.SlotKind
import app.attachment.field.TagsFieldItem
import app.attachment.field.UserInfoItem
import app.attachment.field.ValueField
import app.attachment.field.VisibilityProvider
import app.feed.item.EntityFieldsItem
import app.common.items.ErrorsItem
import app.items3.DecoratedItem
import app.repository2.AssignedRepository
import app.repository2.CustomTagRepository
import client.repository.ClientRepository
import app.inbox3.InboxRepository
import app.organization.OrganizationRepository
import app.datastore.addon.AddonsDataStore
import app.config.AppFeatures
import app.route.SocketClient
import app.user.UserRepository
import app.events.EventBus
import app.events.entity.postCreated
import app.events.entity.EntityChangedEvent
import app.events.entity.EntityKind
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.ui3.LongValueAction as ClientCreatedAction
import app.ui3.DismissAction as FieldErrorsAction
import app.ui3.NoAction
import app.ui3.ToastMessage
import app.coroutines.collectIn

import co.quateto.core.model.ClientRequest
import co.quateto.core.model.NotificationEvent
import co.quateto.core.model.PropertiesUpdatedEvent
import co.quateto.core.model.PropertyRequest
import co.quateto.core.model.request.toRequest

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.belbero.model.addon.AddonStatus
import com.belbero.model.attachment.Attach
import com.belbero.model.attachment.AttachType
import com.belbero.model.contact.Client
import com.belbero.model.contact.Organization
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.belbero.model.properties.PropertyValue
import com.belbero.networking.LoadResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.koin.core.component.inject
import org.koin.core.context.GlobalContext

import retrofit2.Response
import app.config.SessionStore
import app.config.currentProfile
import com.belbero.model.Role
import org.koin.core.component.get

/**
 * Everything is keyed by parameters: clientId of -1 marks a client not yet created. phone, email,
 * organizationId and inboxContactId prefill fields only when no client data is loaded. readOnly
 * switches between the editing and viewing behaviour chosen in init and loadProperties.
 */
class ClientViewModel(
    private val parameters: ContactRequest,
) : TaggedCoroutineHost() {

    private val clientRepository: ClientRepository by inject()
    private val contactsRepository: AssignedRepository by inject()
    private val context: Context by inject()
    private val organizationRepository: OrganizationRepository by inject()
    private val inboxRepository: InboxRepository by inject()
    private val notesRepository: UserRepository by inject()
    private val dealRepository: CustomTagRepository by inject()
    private val addonRepository: AddonsDataStore by inject()
    private val socketClient: SocketClient by inject()

    /**
     * Channel() has rendezvous capacity, so send suspends until the screen receives the action.
     */
    val actions: Channel<RequestResult> = Channel()

    /**
     * Started eagerly with a Loading seed so fetchClient can wait for the first real result even
     * before any UI collector subscribes.
     */
    val clientFlow: StateFlow<LoadResult<Client>> = clientRepository.getByIdFlow(parameters.clientId)
        .stateIn(scope, SharingStarted.Eagerly, LoadResult.Loading())

    /**
     * Shows the creation string while loading, on failure, or whenever the result carries no
     * client.
     */
    val title: Flow<String> = clientFlow.map {
        it.data?.fullName ?: context.getString(R.string.client_creation)
    }

    val items = MutableStateFlow<List<DecoratedItem<*>>>(emptyList())
    /**
     * The starting value is only provisional; the init coroutine overwrites it once the client has
     * loaded.
     */
    val isActive = MutableStateFlow(parameters.readOnly)
    val isReadOnly = MutableStateFlow(parameters.readOnly)

    val selectedTab = MutableStateFlow(Tab.INFO)

    /**
     * In read-only mode the position is pinned to 0 whatever tab is selected; otherwise it is the
     * enum ordinal, so DEALS gives 2.
     */
    val tabPosition: Flow<Int> = combine(selectedTab, isReadOnly) { tab, readOnly ->
        if (readOnly) 0 else tab.ordinal
    }

    val isLoading: Flow<Boolean> = clientFlow.map { it is LoadResult.Loading }

    // Shared "enabled" state handed to every field item
    private val fieldsEnabled: Flow<Boolean> = combine(isActive, isReadOnly) { active, readOnly ->
        active && !readOnly
    }.distinctUntilChanged()

    /**
     * loadProperties is launched before the listeners are set up; its result reaches the items
     * collector through the StateFlow either way.
     */
    init {
        loadProperties()
        if (!parameters.readOnly) {
            // Runs for every new list, so items added by addContact or rebuilt by a reload get
            // their watchers here.
            items.collectIn(scope) { list ->
                list.forEach { item ->
                    if (item is ValueField<*>) {
                        watchForField(item)
                    }
                }
                // Only the last visibility-aware item is marked as such
                val visibilityProviders = list.filterIsInstance<VisibilityProvider>()
                // With three providers, indices 0 and 1 get false and index 2 gets true; an empty
                // list changes nothing.
                visibilityProviders.forEachIndexed { index, field ->
                    field.visible.value = index == visibilityProviders.size - 1
                }
            }
            // Only assignee changes to this same client refresh the assigned users; every other
            // bus event is ignored.
            EventBus.events.collectIn(scope) { event ->
                if (event is EntityChangedEvent) {
                    if (event.type == EntityKind.CLIENT && event.id == parameters.clientId && event.assigneesChanged) {
                        refreshAssigned()
                    }
                }
            }
        } else {
            // Read-only screens reload their fields when a client property definition changes over
            // the socket; loadProperties reuses the items it can, so most state survives.
            socketClient.listenOn(scope) { event: NotificationEvent ->
                if (event is PropertiesUpdatedEvent && event.trackable.entityType == EntityType.CLIENT) {
                    loadProperties()
                }
            }
        }
        // fetchClient suspends until clientFlow leaves Loading. A failed load has no data, so it
        // counts as not archived, and the lock check then decides.
        scope.launch {
            val archived = fetchClient().data?.archivedAt != null
            isActive.value = !archived
            if (!archived) {
                isActive.value = !clientRepository.isClientLocked(parameters.clientId)
            }
        }
    }

    /**
     * Runs on IO and NonCancellable so the detach request finishes even if the caller is
     * cancelled. It shares the mutex with save, so organization changes and other saves never
     * overlap.
     */
    private suspend fun detachOrganization() {
        val action = withContext(Dispatchers.IO + NonCancellable) {
            mutex.withLock {
                val result = clientRepository.detachOrganization(parameters.clientId)
                if (result is LoadResult.Failure) {
                    handleErrors(result, items.value.filterIsInstance<ValueField<*>>())
                } else {
                    NoAction
                }
            }
        }
        // Success maps to NoAction, and nothing is sent for it.
        if (action == NoAction) return
        actions.send(action)
    }

    /**
     * Walks every API error in order. Each error either marks a matching field or replaces the
     * returned action with a toast, so the last unmatched error's toast wins. If none replace it,
     * the result stays FieldErrorsAction. Example: an email error followed by an unknown field
     * error returns the toast for the unknown one.
     */
    private fun handleErrors(result: LoadResult.Failure<Client>, fields: List<ValueField<*>>): RequestResult {
        var action: RequestResult = FieldErrorsAction
        for (error in result.apiErrors.errors) {
            when (error.field) {
                "client_organization.id", "client_organization.base" -> {
                    // details is parsed as JSON, and its organization member is read with the
                    // Koin-provided Gson. Null details leave organization null, which turns this
                    // error into a toast.
                    val organization = error.details?.let { details ->
                        GlobalContext.get().get<Gson>()
                            .fromJson(JsonParser.parseString(details).asJsonObject.get("organization"), Organization::class.java)
                    }
                    if (organization != null) {
                        // When no organization item is in the list, the matched organization and
                        // message are silently dropped.
                        val organizationField = fields.firstOrNull { it is OrganizationFieldItem } as? OrganizationFieldItem
                        if (organizationField != null) {
                            organizationField.matchedOrganization.value = organization
                            organizationField.innError.value = error.message
                        }
                    } else {
                        action = ToastMessage(text = error.message)
                    }
                }
                "client.emails" -> {
                    val emailFields = fields.filterIsInstance<EmailFieldItem>()
                    // A value in the error picks the email field whose current text equals it;
                    // without a value the first email field is used. No match means no field shows
                    // the error.
                    val emailField = if (error.value != null) {
                        emailFields.firstOrNull { it.textFlow.value.equals(error.value) }
                    } else {
                        emailFields.firstOrNull()
                    }
                    emailField?.setError(error.message)
                }
                "client_organization.inn" -> {
                    (fields.firstOrNull { it is OrganizationFieldItem } as? OrganizationFieldItem)
                        ?.innError?.value = error.message
                }
                "client.phones" -> {
                    // Phone errors are reported twice: on the matching phone field and as an
                    // immediate toast, independent of the returned action.
                    val client = error.details?.let { details ->
                        GlobalContext.get().get<Gson>()
                            .fromJson(JsonParser.parseString(details).asJsonObject.get("client"), Client::class.java)
                    }
                    val phoneFields = fields.filterIsInstance<PhoneNumberItem>()
                    val phoneField = if (error.value != null) {
                        phoneFields.firstOrNull { it.textFlow.value.equals(error.value) }
                    } else {
                        phoneFields.firstOrNull()
                    }
                    phoneField?.setError(error.message)
                    // trySend never suspends; on this rendezvous channel the toast arrives only if
                    // a receiver is already waiting.
                    actions.trySend(ToastMessage(text = error.message))
                }
                "client.full_name" -> {
                    // The full-name field is found by property type, not by id.
                    fields.firstOrNull { it.property.field == PropertyType.FULL_NAME }?.setError(error.message)
                }
                "property.value" -> {
                    // Missing or malformed details yield a null id, and then no field matches,
                    // because property ids are compared against null.
                    val propertyId = runCatching {
                        JsonParser.parseString(error.details).asJsonObject.get("id").asLong
                    }.getOrNull()
                    fields.firstOrNull { it.property.id == propertyId }?.setError(error.message)
                }
                "client_organization.name" -> {
                    (fields.firstOrNull { it is OrganizationFieldItem } as? OrganizationFieldItem)
                        ?.nameError?.value = error.message
                }
                else -> action = ToastMessage(text = error.message)
            }
        }
        return action
    }

    /**
     * Only the ACTIVE status counts as enabled.
     */
    private suspend fun isWhatsappAddonEnabled(): Boolean =
        addonRepository.whatsappStatus() == AddonStatus.ACTIVE

    /**
     * Runs on IO and first waits for the client. Items already in the list are reused by type, or
     * by property id for custom fields, so typed text and watchers survive a reload. The list is
     * published in one assignment at the end.
     */
    private fun loadProperties(): Job = scope.launch(Dispatchers.IO) {
        val result = mutableListOf<DecoratedItem<*>>()
        val client = fetchClient().data
        val topPadding = R.dimen.field_padding_top
        val whatsappEnabled = isWhatsappAddonEnabled()
        val existing = items.value.filterIsInstance<ValueField<*>>()
        val properties = mutableListOf<Property>()
        properties.addAll(clientRepository.fetchClientProperties())
        val responsibleName = context.getString(R.string.client_responsible_field)
        // The assignees row is not a server property; a synthetic one with id -1 is added so it
        // sorts into place with the rest.
        properties.add(
            Property(-1L, responsibleName, PropertyType.ASSIGNED, DataType.LIST, false, EntityType.CLIENT, false)
        )
        // sortBy is stable, so several CUSTOM properties keep the order in which they were
        // fetched.
        properties.sortBy { it.field.ordinal }
        for (property in properties) {
            when (property.field) {
                // Reuse here keeps the user's unsaved text; a new item starts from the loaded
                // client's value, or null when no client is loaded.
                PropertyType.FULL_NAME -> result.add(
                    existing.firstOrNull { it is SimpleFieldItem && it.property.field == PropertyType.FULL_NAME } as? SimpleFieldItem
                        ?: SimpleFieldItem(property, client?.fullName, fieldsEnabled, R.drawable.ic_person)
                )
                PropertyType.ADDITIONAL -> result.add(
                    existing.firstOrNull { it is SimpleFieldItem && it.property.field == PropertyType.ADDITIONAL } as? SimpleFieldItem
                        ?: SimpleFieldItem(property, client?.additional, fieldsEnabled, R.drawable.ic_additional_info)
                )
                PropertyType.ADDRESS -> result.add(
                    existing.firstOrNull { it is SimpleFieldItem && it.property.field == PropertyType.ADDRESS } as? SimpleFieldItem
                        ?: SimpleFieldItem(property, client?.address, fieldsEnabled, R.drawable.ic_location)
                )
                // In read-only mode, existing phone items are kept as they are and this property
                // is skipped. In edit mode the phones are rebuilt every time.
                PropertyType.PHONES -> {
                    if (parameters.readOnly && existing.any { it is PhoneNumberItem }) {
                        result.addAll(existing.filterIsInstance<PhoneNumberItem>())
                        continue
                    }
                    // Example: phones [a, b] give a PRIMARY item for a and an ADDITIONAL item for
                    // b. No phones give one empty PRIMARY. No loaded client gives one PRIMARY
                    // prefilled from parameters.phone.
                    if (client != null) {
                        result.addAll(
                            client.phones.mapIndexed { index, phone ->
                                PhoneNumberItem(
                                    property,
                                    if (index == 0) SlotKind.PRIMARY else SlotKind.ADDITIONAL,
                                    phone,
                                    fieldsEnabled,
                                    whatsappEnabled,
                                )
                            }.ifEmpty {
                                listOf(PhoneNumberItem(property, SlotKind.PRIMARY, null, fieldsEnabled, whatsappEnabled))
                            }
                        )
                    } else {
                        result.add(PhoneNumberItem(property, SlotKind.PRIMARY, parameters.phone, fieldsEnabled, whatsappEnabled))
                    }
                }
                // Same rules as phones: read-only keeps existing email items, and edit mode
                // rebuilds them with the first one marked PRIMARY.
                PropertyType.EMAILS -> {
                    if (parameters.readOnly && existing.any { it is EmailFieldItem }) {
                        result.addAll(existing.filterIsInstance<EmailFieldItem>())
                        continue
                    }
                    if (client != null) {
                        result.addAll(
                            client.emails.mapIndexed { index, email ->
                                EmailFieldItem(
                                    property,
                                    if (index == 0) SlotKind.PRIMARY else SlotKind.ADDITIONAL,
                                    email,
                                    fieldsEnabled,
                                )
                            }.ifEmpty {
                                listOf(EmailFieldItem(property, SlotKind.PRIMARY, null, fieldsEnabled))
                            }
                        )
                    } else {
                        result.add(EmailFieldItem(property, SlotKind.PRIMARY, parameters.email, fieldsEnabled))
                    }
                }
                PropertyType.INTERACTIVE_INBOX_CONTACT_IDS -> {
                    // IDs come from the client's multi-select value. Without it, the parameter's
                    // inbox contact is used unless it is -1. Example: a new client with
                    // inboxContactId 42 gives [42]; with -1 the list is empty.
                    val contactIds = (client?.properties?.firstOrNull {
                        it is PropertyValue.MultiSelect && it.field == PropertyType.INTERACTIVE_INBOX_CONTACT_IDS
                    } as? PropertyValue.MultiSelect)?.value
                        ?: listOfNotNull(parameters.inboxContactId.takeIf { it != -1L })
                    // The chips row appears only when the inbox feature is on and there is at
                    // least one id.
                    if (AppFeatures.hasInbox() && contactIds.isNotEmpty()) {
                        // Contacts are fetched only when no chips item exists yet; a failed fetch
                        // leaves the chips empty.
                        val chipsField = existing.firstOrNull { it is ChipsFieldItem<*> } as? ChipsFieldItem<*>
                            ?: ChipsFieldItem(
                                property,
                                fieldsEnabled,
                                inboxRepository.contactsByIds(contactIds).data ?: emptyList(),
                                ChipFactory,
                                ContactIdSelector,
                                R.drawable.ic_inbox,
                            )
                        result.add(chipsField)
                    }
                }
                PropertyType.ORGANIZATION -> {
                    // The organization comes from the loaded client first, then from the prefilled
                    // organizationId. With neither, the field starts empty.
                    val organization = if (client != null) {
                        client.organization
                    } else if (parameters.organizationId != -1L) {
                        organizationRepository.getById(parameters.organizationId).data
                    } else {
                        null
                    }
                    result.add(
                        existing.firstOrNull { it is OrganizationFieldItem } as? OrganizationFieldItem
                            ?: OrganizationFieldItem(property, organization, fieldsEnabled, dispatcher)
                    )
                }
                PropertyType.LIST_TAGS -> {
                    // The tag loader is only called with ids, so the field can resolve tag names
                    // lazily through ListTagsSuspend.
                    val tagsField = existing.firstOrNull { it is TagsFieldItem } as? TagsFieldItem
                        ?: run {
                            val values = (client?.properties?.firstOrNull {
                                it is PropertyValue.MultiSelect && it.field == PropertyType.LIST_TAGS
                            } as? PropertyValue.MultiSelect)?.value ?: emptyList()
                            TagsFieldItem(
                                property,
                                fieldsEnabled,
                                { ids: List<Long> -> ListTagsSuspend(this@ClientViewModel)(ids) },
                                values,
                                dispatcher,
                            )
                        }
                    result.add(tagsField)
                }
                PropertyType.ASSIGNED -> {
                    // Assignees appear only in edit mode. The item is rebuilt on every load, with
                    // the count defaulting to 0 when no client is loaded.
                    if (!parameters.readOnly) {
                        result.add(
                            AssignedUsersItem(property, fieldsEnabled, client?.previewUsers, client?.usersCount ?: 0)
                        )
                    }
                }
                // Custom properties pick their item kind by data type; data types with no branch
                // here produce no row.
                PropertyType.CUSTOM -> when (property.dataType) {
                    DataType.STRING -> result.add(
                        existing.firstOrNull { it is SimpleFieldItem && it.property.id == property.id } as? SimpleFieldItem
                            ?: SimpleFieldItem(
                                property,
                                client?.properties?.firstOrNull { it.id == property.id }?.valueToString(),
                                fieldsEnabled,
                            )
                    )
                    DataType.NUMBER -> result.add(
                        existing.firstOrNull { it is SimpleFieldItem && it.property.id == property.id } as? SimpleFieldItem
                            ?: SimpleFieldItem(
                                property,
                                client?.properties?.firstOrNull { it.id == property.id }?.valueToString(),
                                fieldsEnabled,
                                R.drawable.ic_number,
                            )
                    )
                    // Only a Date value with this property's id prefills the picker; any other
                    // value type leaves it empty.
                    DataType.DATE -> result.add(
                        existing.firstOrNull { it is DateFieldItem && it.property.id == property.id } as? DateFieldItem
                            ?: DateFieldItem(
                                property,
                                (client?.properties?.firstOrNull {
                                    it is PropertyValue.Date && it.id == property.id
                                } as? PropertyValue.Date)?.value,
                                fieldsEnabled,
                            )
                    )
                    // Each stored attachment is wrapped in an upload model so existing files show
                    // like finished uploads.
                    DataType.ATTACHMENT -> result.add(
                        existing.firstOrNull { it is AttachmentsFieldItem && it.property.id == property.id } as? AttachmentsFieldItem
                            ?: AttachmentsFieldItem(
                                property,
                                (client?.properties?.firstOrNull {
                                    it is PropertyValue.Attachment && it.id == property.id
                                } as? PropertyValue.Attachment)?.value?.map { attach -> AttachUiModel(attach) } ?: emptyList(),
                                fieldsEnabled,
                            )
                    )
                    DataType.LINK -> result.add(
                        existing.firstOrNull { it is LinkFieldItem && it.property.id == property.id } as? LinkFieldItem
                            ?: LinkFieldItem(
                                property,
                                client?.properties?.firstOrNull { it.id == property.id }?.valueToString(),
                                fieldsEnabled,
                            )
                    )
                    // Each custom multi-select gets its own CustomTagSuspend bound to this
                    // property, so its tags are looked up under the property's id.
                    DataType.MULTI_SELECT -> result.add(
                        existing.firstOrNull { it is TagsFieldItem && it.property.id == property.id } as? TagsFieldItem
                            ?: TagsFieldItem(
                                property,
                                fieldsEnabled,
                                { ids: List<Long> -> CustomTagSuspend(this@ClientViewModel, property)(ids) },
                                (client?.properties?.firstOrNull {
                                    it is PropertyValue.MultiSelect && it.id == property.id
                                } as? PropertyValue.MultiSelect)?.value ?: emptyList(),
                                dispatcher,
                            )
                    )
                    else -> {}
                }
                else -> {}
            }
        }
        // Spacing is reapplied to every item, reused ones included, so a reload resets any earlier
        // last-in-group styling.
        for (item in result) {
            item.horizontalPadding(20).paddingTop(topPadding).paddingBottom(0)
        }
        // Applied before the footer is appended, so in edit mode the last field row, not the
        // footer, gets the bottom spacing, shadow and rounded corners.
        result.lastOrNull()?.let { last ->
            if (!parameters.readOnly) {
                last.paddingBottom(16).lastInGroup(true).roundCorners()
            }
        }
        // Edit mode with a loaded client adds the creator's info when the user is found. Read-only
        // mode adds the entity fields item for every role except USER, with 88 bottom offset.
        if (!parameters.readOnly) {
            if (client != null) {
                val user = notesRepository.getUser(client.userId)
                if (user != null) {
                    result.add(UserInfoItem.createFromClient(context, client, user).paddingTop(R.dimen.user_info_padding_top))
                }
            }
        } else if (get<SessionStore>().currentProfile().role != Role.USER) {
            result.add(EntityFieldsItem.create(context, EntityType.CLIENT).paddingBottom(88))
        }
        // Publishing the list triggers the init collector, which attaches the watchers.
        items.value = result
    }

    /**
     * Re-fetches both the assigned users and their count. When there is no assignees item, for
     * example in read-only mode, the results are discarded.
     */
    private fun refreshAssigned(): Job = scope.launch {
        val users = contactsRepository.fetchAssigned(EntityType.CLIENT, parameters.clientId)
        val assignedField = items.value.firstOrNull { it is AssignedUsersItem } as? AssignedUsersItem
        if (assignedField != null) {
            assignedField.setAssigned(users, contactsRepository.fetchCount(EntityType.CLIENT, parameters.clientId))
        }
    }

    /**
     * A positive clientId edits the client; any other id creates one. Runs on IO under the mutex
     * and NonCancellable, so a started request always completes.
     */
    private suspend fun save(request: ClientRequest) {
        val action = withContext(Dispatchers.IO + NonCancellable) {
            mutex.withLock {
                val result = if (parameters.clientId > 0L) {
                    clientRepository.editClient(parameters.clientId, request)
                } else {
                    clientRepository.createClient(request)
                }
                when (result) {
                    is LoadResult.Failure -> {
                        (items.value.firstOrNull { it is ErrorsItem } as? ErrorsItem)?.highlighted?.value = true
                        handleErrors(result, items.value.filterIsInstance<ValueField<*>>())
                    }
                    is LoadResult.Success -> {
                        // The organization-created event is tracked only when the request carries
                        // a new organization.
                        if (request.hasNewOrganization()) {
                            AnalyticsTracker.track(AnalyticsEvent.ORGANIZATION_CREATED, mapOf("from" to AnalyticsSource.CLIENT))
                        }
                        // Only clientId -1 is handled as a fresh creation. It is tracked,
                        // optionally posted to the bus, and answered with an action carrying the
                        // new client's id.
                        if (parameters.clientId == -1L) {
                            AnalyticsTracker.track(AnalyticsEvent.CLIENT_CREATED, mapOf("from" to parameters.source))
                            if (parameters.notifyCreated) {
                                EventBus.postCreated(listOf(result.payload))
                            }
                            ClientCreatedAction(result.payload.id)
                        } else {
                            NoAction
                        }
                    }
                    else -> NoAction
                }
            }
        }
        // NoAction results are never sent, so the screen only receives actions that need a
        // reaction.
        if (action == NoAction) return
        actions.send(action)
    }

    /**
     * Maps each kind of field to the partial ClientRequest it sends on change. Fields not matched
     * below get no watcher here.
     */
    private fun watchForField(field: ValueField<*>) {
        when (field) {
            is AttachmentsFieldItem -> bindField(
                field.successfulUploadsFlow { attaches: List<Attach> ->
                    val request = ClientRequest.create(
                        properties = listOf(
                            PropertyRequest(
                                field.property.id,
                                attaches.distinctBy { it.key }.map { it.toRequest(AttachType.FILE) },
                            )
                        ),
                    )
                    save(request)
                },
                field,
            )
            is SimpleFieldItem -> watch(field.valueFlow, field, false) { value: String ->
                val request = when (field.property.field) {
                    PropertyType.FULL_NAME -> ClientRequest.create(fullName = value)
                    PropertyType.ADDRESS -> ClientRequest.create(address = value)
                    PropertyType.ADDITIONAL -> ClientRequest.create(additional = value)
                    else -> ClientRequest.create(properties = listOf(PropertyRequest(field.property.id, value)))
                }
                save(request)
            }
            is EmailFieldItem -> watch(field.valueFlow, field, false) { _: String ->
                val request = ClientRequest.create(
                    emails = items.value.asSequence()
                        .filterIsInstance<EmailFieldItem>()
                        .map { it.text.orEmpty() }
                        .filter { it.isNotBlank() }
                        .toList(),
                )
                save(request)
            }
            is PhoneNumberItem -> watch(field.valueFlow, field, false) { _: String ->
                val request = ClientRequest.create(
                    phones = items.value.asSequence()
                        .filterIsInstance<PhoneNumberItem>()
                        .map { it.text.orEmpty() }
                        .filter { it.isNotBlank() }
                        .toList(),
                )
                save(request)
            }
            is OrganizationFieldItem -> watch(field.valueFlow, field, false) { organization: Organization? ->
                if (organization == null) {
                    detachOrganization()
                } else {
                    save(ClientRequest.organizationOnly(organization.id, organization.name, organization.inn))
                }
            }
            else -> if (field.property.field == PropertyType.CUSTOM) {
                watch(field.valueFlow, field, false) { value: Any? ->
                    save(ClientRequest.create(properties = listOf(PropertyRequest(field.property.id, value))))
                }
            }
        }
    }

    /**
     * NonCancellable on IO, so the request completes even if the caller's coroutine is cancelled;
     * the result goes straight back to the caller.
     */
    suspend fun deleteClient(): LoadResult<Response<Unit>> = withContext(Dispatchers.IO + NonCancellable) {
        clientRepository.deleteClient(parameters.clientId)
    }

    /**
     * Same shape as deleteClient; nothing in the view model changes here.
     */
    suspend fun archiveClient(): LoadResult<Response<Unit>> = withContext(Dispatchers.IO + NonCancellable) {
        clientRepository.archiveClient(parameters.clientId)
    }

    /**
     * Inserts a new ADDITIONAL slot right after the last item of the same kind. The phone branch
     * launches a coroutine because the WhatsApp status check suspends; the email branch updates
     * synchronously.
     */
    fun addContact(item: ContactFieldItem<*>) {
        if (item is PhoneNumberItem) {
            scope.launch {
                val list = items.value.toMutableList()
                // Example: with items [name, phone, phone, email] the last phone is at 2, so the
                // new one goes in at 3. With no phones, -1 + 1 places it at 0.
                val index = list.indexOfLast { it is PhoneNumberItem } + 1
                val property = item.property
                val slot = SlotKind.ADDITIONAL
                val whatsappEnabled = isWhatsappAddonEnabled()
                list.add(
                    index,
                    PhoneNumberItem(property, slot, enabled = fieldsEnabled, whatsAppEnabled = whatsappEnabled)
                        .paddingTop(R.dimen.field_padding_top)
                        .horizontalPadding(20),
                )
                items.value = list
            }
        } else if (item is EmailFieldItem) {
            val list = items.value.toMutableList()
            val index = list.indexOfLast { it is EmailFieldItem } + 1
            list.add(
                index,
                EmailFieldItem(item.property, SlotKind.ADDITIONAL, enabled = fieldsEnabled)
                    .paddingTop(R.dimen.field_padding_top)
                    .horizontalPadding(20),
            )
            items.value = list
        }
    }

    /**
     * Returns at once if the client has already loaded; otherwise suspends until the first
     * non-Loading value.
     */
    suspend fun fetchClient(): LoadResult<Client> =
        clientFlow.first { it !is LoadResult.Loading }

    /**
     * Acts only for a new client (-1). It gathers every field's current value into one request and
     * saves it; for an existing client the call does nothing.
     */
    fun createClient(): Job = scope.launchTagged("createDeal", Dispatchers.IO + NonCancellable, false) {
        if (parameters.clientId == -1L) {
            val fields = items.value.filterIsInstance<ValueField<*>>()
            val organizationField = fields.firstOrNull { it is OrganizationFieldItem } as? OrganizationFieldItem
            // An empty or missing name falls back to the creation string, so the request always
            // carries a full name.
            val fullName = fields.firstOrNull { it.property.field == PropertyType.FULL_NAME }
                ?.text
                ?.takeIf { it.isNotEmpty() }
                ?: context.getString(R.string.client_creation)
            val address = fields.firstOrNull { it.property.field == PropertyType.ADDRESS }?.text
            val additional = fields.firstOrNull { it.property.field == PropertyType.ADDITIONAL }?.text
            // mapNotNull drops fields whose value is not a String, but empty strings are kept.
            val phones = fields.filter { it.property.field == PropertyType.PHONES }.mapNotNull { it.text }
            val emails = fields.filter { it.property.field == PropertyType.EMAILS }.mapNotNull { it.text }
            // Custom, list-tag and inbox-contact fields are sent as raw values along with their
            // property type.
            val properties = fields
                .filter {
                    it.property.field == PropertyType.CUSTOM ||
                        it.property.field == PropertyType.LIST_TAGS ||
                        it.property.field == PropertyType.INTERACTIVE_INBOX_CONTACT_IDS
                }
                .map { PropertyRequest(it.property.id, it.rawValue, it.property.field) }
            val request = ClientRequest.create(
                fullName = fullName,
                clientOrganizationId = organizationField?.selectedOrganization?.value?.id,
                clientOrganizationName = organizationField?.nameQuery?.value,
                inn = organizationField?.innQuery?.value,
                address = address,
                additional = additional,
                phones = phones,
                emails = emails,
                properties = properties,
            )
            save(request)
        }
    }

    /**
     * Reads the current snapshot; false while loading or when no client data exists.
     */
    fun isArchived(): Boolean = clientFlow.value.data?.archivedAt != null

    /**
     * Removing the item also cancels the coroutines tagged with it, so a removed field stops
     * saving.
     */
    fun removeItem(item: ContactFieldItem<*>) {
        items.value = items.value - item
        cancelTagged(item)
    }

    // Persists an organization that was typed in but never saved
    override fun onCleared() {
        // The request carries only the typed name and inn, with no organization id. It stops when
        // there is no organization item or the request holds no new organization.
        scope.launch(NonCancellable) {
            val organizationField = items.value.firstOrNull { it is OrganizationFieldItem } as? OrganizationFieldItem
                ?: return@launch
            val request = ClientRequest.organizationOnly(
                name = organizationField.nameQuery.value,
                inn = organizationField.innQuery.value,
            )
            if (!request.hasNewOrganization()) return@launch
            if (clientRepository.editClient(parameters.clientId, request) is LoadResult.Success<*>) {
                AnalyticsTracker.track(AnalyticsEvent.ORGANIZATION_CREATED, mapOf("from" to AnalyticsSource.CLIENT))
            }
        }
    }


    /**
     * customTagRepository is the one the tag loaders ListTagsSuspend and CustomTagSuspend read
     * through the view model.
     */
    private val assignedRepository by inject<AssignedRepository>()
    private val customTagRepository by inject<CustomTagRepository>()
    private val propertyRepository by inject<PropertyRepository>()
    private val contactRepository by inject<ContactRepository>()

    private val args = lazyOf(parameters)
    /**
     * The id is read from args.value.id, not from parameters.clientId.
     */
    private val clientId = args.value.id
    /**
     * This is a separate getByIdFlow call, not stateIn-shared like clientFlow. Each flow below
     * collects it on its own.
     */
    private val organizationLog = clientRepository.getByIdFlow(clientId)

    /**
     * Only finished results pass, success or failure.
     */
    val client: Flow<LoadResult<Client>> = organizationLog.filter { it !is LoadResult.Loading }

    // While loading the loading text is shown, any other result shows the error text.
    val errorMessageFlow: Flow<String> = organizationLog.map { value ->
        context.getString(
            when (value) {
                is LoadResult.Loading -> AppHelper.loadingMessageRes
                else -> AppHelper.errorMessageRes
            },
        )
    }

    /**
     * Either the archive or the delete permission is enough; no data or no permissions give false.
     */
    val permissionFlow: Flow<Boolean> = organizationLog.map {
        it.data
            ?.permissions
            ?.let { permission -> permission.archive || permission.delete }
            ?: false
    }

    /**
     * Reads each email field's textFlow value and keeps the non-blank ones; items of other types
     * are skipped.
     */
    private fun emailValues(items: Sequence<Any?>): List<String> =
        items.filterIsInstance<EmailFieldItem>()
            .map { it.textFlow.value }
            .filter { it.isNotBlank() }
            .toList()

    /**
     * Same as emailValues, for phone items.
     */
    private fun phoneNumberValues(items: Sequence<Any?>): List<String> =
        items.filterIsInstance<PhoneNumberItem>()
            .map { it.textFlow.value }
            .filter { it.isNotBlank() }
            .toList()

    /**
     * Whether the signed-in user is among the client's assigned users (as the client's preview
     * lists them); false while there is no data.
     */
    private val isUserAssignedFlow: Flow<Boolean> = organizationLog.map { result ->
        val userId = get<SessionStore>().currentProfile().id
        // The session profile is read on each emission, so the comparison uses whichever profile
        // is current when the client emits.
        result.data?.previewUsers?.any { it.id == userId } ?: false
    }

    /**
     * Fields count as editable only when the user is assigned and also holds archive or delete
     * permission.
     */
    val fieldsEditable = isUserAssignedFlow
        .combine(permissionFlow) { assigned, permitted ->
            assigned && permitted
        }

    /**
     * Only the INFO tab shows an icon, and its variant follows whether the user is assigned.
     */
    val iconResource = selectedTab
        .combine(isUserAssignedFlow) { tab, assigned ->
            when {
                tab != Tab.INFO -> IconResourceHolder.noIcon
                assigned -> IconResourceHolder.infoEnabled
                else -> IconResourceHolder.infoDisabled
            }
        }


    object HiddenPropertySelector : (Property) -> Boolean {
        /**
         * True when the property is marked hidden.
         */
        override fun invoke(property: Property) = property.hidden
    }

    object ChipFactory : (InboxContact, ChipGroup) -> Chip {
        /**
         * Builds one chip per inbox contact from its display name and the small icon of its kind.
         */
        override fun invoke(contact: InboxContact, group: ChipGroup) = addChip(group,
            1, contact.displayName(), null, contact.kind.smallIconRes,
        )
    }

    object ContactIdSelector : (InboxContact) -> Any? {
        /**
         * The contact's id is the key the chips field uses for each chip.
         */
        override fun invoke(contact: InboxContact) = contact.id
    }

    /**
     * Resolves list-tag ids through the view model's repository; a failed lookup yields an empty
     * list.
     */
    class ListTagsSuspend(private val viewModel: ClientViewModel) {
        suspend operator fun invoke(tagIds: List<Long>): List<Tag> =
            viewModel.customTagRepository.tagsByIds(TagPropertyId.ListTags, tagIds)
                .data.orEmpty()
    }

    class CustomTagSuspend(
        private val viewModel: ClientViewModel,
        private val property: Property,
    ) {
        /**
         * Like ListTagsSuspend, but looks the tags up under this custom property's id.
         */
        suspend operator fun invoke(tagIds: List<Long>): List<Tag> =
            viewModel.customTagRepository.tagsByIds(TagPropertyId.Custom(property.id), tagIds)
                .data.orEmpty()
    }

    /**
     * The ordinals are the tab positions that tabPosition reports, so the order of these constants
     * matters.
     */
    enum class Tab { INFO, TASKS, DEALS, ACTIVITY }

    // The field items' and list items' members under the names this view model calls them.
    private val <T> ValueField<T>.valueFlow: Flow<T> get() = inputFlow
    /**
     * Only String values count as text; any other value reads as null.
     */
    private val ValueField<*>.text: String? get() = value as? String
    /**
     * A null message is passed to setValue as an empty string.
     */
    private fun ValueField<*>.setError(message: String?) = setValue(message.orEmpty())
    /**
     * Passes the field through to the host's watchField along with the replace flag.
     */
    private fun <T> watch(flow: Flow<T>, field: Any, replace: Boolean, action: suspend (T) -> Unit): Job =
        watchField(flow, field, replace, action)
    /**
     * Sets the same offset on the left and right.
     */
    private fun <T : DecoratedItem<*>> T.horizontalPadding(dp: Int): T = apply { setLeftOffset(dp); setRightOffset(dp) }
    private fun <T : DecoratedItem<*>> T.paddingTop(dimenRes: Int): T = apply {
        // Converts the dimension's pixels back into dp and truncates. Example: a 12dp resource at
        // density 2.0 gives 24px / 2.0 = 12.
        setTopOffset((context.resources.getDimension(dimenRes) / context.resources.displayMetrics.density).toInt())
    }
    /**
     * The offset is a plain number here, unlike paddingTop, which takes a dimension resource.
     */
    private fun <T : DecoratedItem<*>> T.paddingBottom(dp: Int): T = apply { setBottomOffset(dp) }
    /**
     * Marks the item as last in its group by turning on its bottom shadow.
     */
    private fun <T : DecoratedItem<*>> T.lastInGroup(last: Boolean): T = apply { bottomShadow(last) }
    /**
     * Rounds only the bottom corners, matching its use on the last field row.
     */
    private fun <T : DecoratedItem<*>> T.roundCorners(): T = apply { roundBottom() }
}
