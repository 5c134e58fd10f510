/*
 * Backs a screen for editing one user's profile. It loads the signed-in profile and the target
 * user in parallel deferreds, builds decorated form items from the visible user properties, and
 * wires each input item so that every change it emits becomes a partial update request. Successful
 * saves refresh the session when the edited user is the signed-in one, then close the screen.
 * Server field errors go back to the matching item, and other failures become dialogs or toasts
 * through the action channel. Avatar changes use a separate upload path that drives the avatar
 * item's load state, and e-mail confirmation helpers resend the mail and wait for a socket event.
 */
package app.user.edit

import android.content.Context
import android.net.Uri
import androidx.core.net.toUri

import co.quateto.core.model.PropertyErrorPayload
import co.quateto.core.model.PropertyRequest
import co.quateto.core.model.request.EmailTakenErrorPayload
import co.quateto.core.model.request.UserRequestBody
import co.quateto.core.model.request.toRequest

import com.google.gson.Gson
import com.google.gson.JsonParser

import com.belbero.model.attachment.AttachType
import com.belbero.model.bootstrap.Profile
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.PropertyType
import com.belbero.model.properties.PropertyValue
import com.belbero.networking.ApiError
import com.belbero.networking.LoadResult

import app.attachment.field.AttachmentsFieldItem
import app.attachment.field.AvatarFieldItem
import app.attachment.field.EmailFieldItem
import app.attachment.field.FieldAccessory
import app.attachment.field.InputFieldItem
import app.attachment.field.KeyboardFieldItem
import app.attachment.field.PhoneNumberItem
import app.attachment.field.PropertyFieldItem
import app.attachment.field.SimpleFieldItem
import app.attachment.field.TagsFieldItem
import app.attachment.field.TextFieldItem
import app.attachment.field.createCustomField
import app.companies.ProfileRepository
import app.repository2.CompanyRepository
import app.company.WorkspaceRepository
import app.company.groupTags
import app.config.AppConfig
import app.config.SessionStore
import app.config.companyStore
import app.config.currentProfile
import app.config.idToken
import app.config.propertiesStore
import app.coroutines.launchCatching
import app.di2.extractUserId
import app.documents.DocumentRepository
import app.items3.DecoratedItem
import app.navigation.Action
import app.navigation.TaggedCoroutineHost
import app.route.SocketClient
import app.session.SessionUpdates
import app.ui3.CloseAction
import app.ui3.ErrorDialog
import app.ui3.MessageDialog
import app.ui3.NoAction
import app.ui3.TextAction
import app.ui3.ToastMessage
import app.user.UserRepository
import app.user.session.toSessionInfo
import validator.Validators

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.core.component.inject
import org.koin.core.context.GlobalContext

import java.io.IOException

import app.analytics.AnalyticsTracker
import app.config.AppSettings
import app.parcel.GlideHolder
import app.repository2.CustomTagRepository
import app.ui4.copyToLocal
import co.quateto.core.model.NotificationEvent
import co.quateto.core.model.UserEvent
import co.quateto.state.LoadState
import com.belbero.model.company.Company
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.repository.login.LoginRepository
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent

/**
 * userId is the user being edited and may be the signed-in profile itself; several branches switch
 * between profile and user endpoints on that equality.
 */
class UserEditViewModel(
    private val userId: Long
) : TaggedCoroutineHost() {

    /**
     * Dependencies come from Koin's inject delegate, so each one is resolved lazily on first
     * access rather than at construction.
     */
    private val context: Context by inject()
    private val sessionStore: SessionStore by inject()
    private val profileRepository: ProfileRepository by inject()
    private val userRepository: UserRepository by inject()
    private val formRepository: DocumentRepository by inject()
    private val workspaceService: WorkspaceRepository by inject()
    private val companyService: CompanyRepository by inject()
    private val subscriptionManager: SocketClient by inject()
    val permission by inject<SocketClient>()
    private val tagService by inject<CompanyRepository>()
    private val tagRepository by inject<CustomTagRepository>()
    private val loginRepository by inject<LoginRepository>()
    private val profileService by inject<AppSettings>()

    /**
     * Fetched once on IO and shared: currentUser, buildFields, submitUpdate, the adminFlag check
     * and the confirmation handler all await this same deferred.
     */
    private val profile = scope.async(Dispatchers.IO) { sessionStore.currentProfile() }
    private val actionChannel = Channel<Action>()

    /**
     * currentUser waits for the profile id, while user loads by the constructor id; both can
     * therefore load the same user when someone edits their own profile.
     */
    private val currentUser = scope.async(Dispatchers.IO) { userRepository.getUser(profile.await().id) }
    private val user = scope.async(Dispatchers.IO) { userRepository.getUser(userId) }

    /**
     * Both flows start true and are overwritten in buildFields before any item is created; items
     * keep the flow rather than a snapshot of its value.
     */
    private val canEdit = MutableStateFlow(true)
    private val canManage = MutableStateFlow(true)

    /**
     * Starts true and is set by the second init coroutine once the company check returns, so the
     * group-tags item may briefly be enabled before that.
     */
    private val adminFlag = MutableStateFlow(true)

    /**
     * Yields the confirm-email banner only when the signed-in user is viewing themselves, has an
     * e-mail that is not confirmed, and the build is not white-label; otherwise it yields null.
     */
    private val unconfirmedEmailItem = scope.async(Dispatchers.Default) {
        val currentUser = currentUser.await()
        val profile = profile.await()
        if (profile.id == userId && currentUser?.email != null && !currentUser.confirmed
            && !AppConfig.current.isWhiteLabel()
        ) {
            ConfirmEmailItem.createItem(context).backgroundColor(Decorations.confirmEmail)
        } else null
    }

    /**
     * Returns an empty list when the target user cannot be loaded. Otherwise it emits items in the
     * order the properties store lists non-hidden user properties, skipping types without a
     * branch.
     */
    private suspend fun buildFields(): List<DecoratedItem<*>> {
        val user = user.await() ?: return emptyList()
        val profile = profile.await()

        val properties = sessionStore
            .propertiesStore()
            .propertiesOf(EntityType.USER)
            .filter { !it.hidden }

        val config = AppConfig.current
        // White-label builds show group tags only for the company with id 1
        val showGroupTags = if (config.isWhiteLabel()) profile.companyId == 1L else true

        // Editing needs three things: the app config must allow it, the profile must be an admin
        // or the user themselves, and both must belong to the same company. canManage drops the
        // config check. For example, an admin of company 5 viewing a user of company 7 gets false
        // for both.
        canEdit.value = config.allowsUserEditing()
                && (profile.isAdmin || profile.id == userId) && user.companyId == profile.companyId
        canManage.value = (profile.isAdmin || profile.id == userId) && user.companyId == profile.companyId

        return buildList {
            // Only the avatar item gets a flow that is true just when the edited user is the
            // signed-in profile.
            add(AvatarFieldItem(MutableStateFlow(userId == profile.id), user.glideImage()))

            for (property in properties) {
                when (property.field) {
                    PropertyType.NAME -> {
                        // NAME and LAST_NAME share one combined item; whichever property comes
                        // first adds it and the other branch is skipped by the none check, so at
                        // most one TextFieldItem exists.
                        if (none { it is TextFieldItem })
                            add(TextFieldItem(canEdit, user.name, user.lastName))
                    }

                    PropertyType.LAST_NAME -> {
                        if (none { it is TextFieldItem })
                            add(TextFieldItem(canEdit, user.name, user.lastName))
                    }

                    PropertyType.NICKNAME -> {
                        add(
                            SimpleFieldItem(
                                property,
                                user.nickname,
                                canManage,
                                Icons.nickname,
                                validator = Validators.nicknameValidator,
                                validationErrorRes = Strings.nicknameHint,
                            )
                        )
                    }

                    PropertyType.DEPARTMENT -> {
                        add(SimpleFieldItem(property, user.department, canEdit, Icons.department))
                    }

                    PropertyType.COMPANY_NAME -> {
                        // The company name appears only when the profile has more than one
                        // workspace, with null treated as none, and it is always read-only through
                        // flowOf(false).
                        if ((profile.workspaceIds ?: emptyList()).size > 1) {
                            add(SimpleFieldItem(property, user.companyName, flowOf(false), Icons.company))
                        }
                    }

                    // Calling is offered only when viewing someone else's profile.
                    PropertyType.PHONE_NUMBER -> {
                        add(
                            PhoneNumberItem(
                                property,
                                FieldAccessory.NONE,
                                hintOverride = user.phoneNumber,
                                enabled = canEdit,
                                callEnabled = profile.id != userId,
                            )
                        )
                    }

                    // The last argument is true only when the edited user is not the signed-in
                    // profile.
                    PropertyType.EMAIL -> {
                        add(
                            EmailFieldItem(
                                property,
                                FieldAccessory.NONE,
                                user.email,
                                canEdit,
                                profile.id != userId
                            )
                        )
                    }

                    // Tag editing follows adminFlag, and the available tags load lazily through
                    // the lambda. Current values come from the first multi-select property whose
                    // field is GROUP_TAGS, or an empty list.
                    PropertyType.GROUP_TAGS -> if (showGroupTags) {
                        add(
                            TagsFieldItem(
                                property,
                                adminFlag,
                                { workspaceService.groupTags() },
                                user.properties.filterIsInstance<PropertyValue.MultiSelect>()
                                    .firstOrNull { it.field == PropertyType.GROUP_TAGS }?.value ?: emptyList(),
                                dispatcher
                            )
                        )
                    }

                    // The custom field is built from the user's value with the same property id,
                    // if any; when createCustomField returns null nothing is added for that
                    // property.
                    PropertyType.CUSTOM -> {
                        property.createCustomField(
                            user.properties.firstOrNull { it.id == property.id },
                            canManage,
                            dispatcher
                        )?.let { add(it) }
                    }

                    else -> {}
                }
            }

            // Every item gets the field background and 16 side offsets, then the first and last
            // items round the card's ends; a single item is rounded at both.
            forEach { it.backgroundColor(Decorations.field).setLeftOffset(16).setRightOffset(16) }
            firstOrNull()?.setTopOffset(16)?.roundTop()
            lastOrNull()?.roundBottom()

            // The last keyboard-driven field finishes the form
            (lastOrNull { it is KeyboardFieldItem } as KeyboardFieldItem?)?.visible?.value = true
        }
    }

    /**
     * Built once on Default; handleApiError and init both await this same list, so error routing
     * and watchers always see the same item instances.
     */
    private val fields = scope.async(Dispatchers.Default) { buildFields() }

    fun getUnconfirmedEmailItem(): Deferred<DecoratedItem<ConfirmEmailItem.ConfirmEmailViewHolder>?> {
        return unconfirmedEmailItem
    }

    fun getFields(): Deferred<List<DecoratedItem<*>>> {
        return fields
    }

    fun getProfile(): Deferred<Profile> {
        return profile
    }

    /**
     * The channel is created with the default rendezvous capacity, so every send here suspends
     * until the UI receives the action.
     */
    fun getActionChannel(): Channel<Action> {
        return actionChannel
    }

    /**
     * Runs in its own coroutine with errorHandler. A Success sends CloseAction after any session
     * refresh. A Failure below 500 that is not an IOException is treated as a validation error and
     * split per field: a 422 with two field errors updates two items, while a 503 or a network
     * failure shows one generic dialog. Any other result is ignored.
     */
    private fun submitUpdate(body: UserRequestBody) = scope.launchCatching(errorHandler) {
        // The signed-in user's own profile is saved through the profile endpoint; any other user
        // is saved by id.
        val result = if (userId == profile.await().id) {
            profileRepository.updateProfile(body)
        } else {
            userRepository.editById(userId, body)
        }

        when (result) {
            is LoadResult.Success -> {
                // Only the signed-in user's own session is refreshed
                if (extractUserId(sessionStore.idToken()) == userId) {
                    SessionUpdates.publish(
                        toSessionInfo(
                            result.payload,
                            sessionStore.currentProfile(),
                            sessionStore.companyStore().readCurrent()
                        )
                    )
                }

                actionChannel.send(CloseAction)
            }

            is LoadResult.Failure -> {
                // Each API error is handled in turn, so several fields can show errors from one
                // response.
                if (result.error !is IOException && result.code < 500) {
                    result.apiErrors.forEach { handleApiError(it) }
                } else {
                    actionChannel.send(ErrorDialog.GENERIC)
                }
            }

            else -> {}
        }
    }

    /**
     * Maps the server's field key to the first matching item and hands it the message. If no such
     * item exists, the message is dropped; only unknown keys fall through to a toast.
     */
    private suspend fun handleApiError(apiError: ApiError) {
        val message = apiError.message

        when (apiError.field) {
            "user.nickname" -> {
                (fields.await().firstOrNull {
                    it is SimpleFieldItem && it.property.field == PropertyType.NICKNAME
                } as SimpleFieldItem?)?.setValue(message)
            }

            "user.department" -> {
                (fields.await().firstOrNull {
                    it is SimpleFieldItem && it.property.field == PropertyType.DEPARTMENT
                } as SimpleFieldItem?)?.setValue(message)
            }

            "user.name" -> {
                (fields.await().firstOrNull { it is TextFieldItem } as TextFieldItem?)?.setFirstError(message)
            }

            "user.last_name" -> {
                (fields.await().firstOrNull { it is TextFieldItem } as TextFieldItem?)?.setLastError(message)
            }

            "user.email" -> {
                if (apiError.code == "taken") {
                    apiError.details?.let {
                        GlobalContext.get().get<Gson>()
                            .fromJson(JsonParser.parseString(it), EmailTakenErrorPayload::class.java)
                    }
                }

                (fields.await().firstOrNull { it is EmailFieldItem } as EmailFieldItem?)?.setValue(message)
            }

            "user.phone" -> {
                (fields.await().firstOrNull { it is PhoneNumberItem } as PhoneNumberItem?)?.setValue(message)
            }

            "property.value" -> {
                // The property id comes from the error details JSON; -1L is used when details are
                // absent or carry no id.
                val propertyId = apiError.details?.let {
                    GlobalContext.get().get<Gson>()
                        .fromJson(JsonParser.parseString(it), PropertyErrorPayload::class.java)
                }?.id ?: -1L

                (fields.await().firstOrNull {
                    it is PropertyFieldItem<*> && it.property.id == propertyId
                } as PropertyFieldItem<*>?)?.setValue(message)
            }

            else -> actionChannel.send(ToastMessage(text = message))
        }
    }

    /**
     * Maps the resend result to a UI action. Success gives a text action with the current user's
     * e-mail, which may be null. A network error or a code of 500 or more gives the generic error
     * dialog, and 429 gives the rate-limit dialog. Every other outcome gives NoAction.
     */
    suspend fun resendConfirmation(): Action {
        val result = profileRepository.resendConfirmation()

        if (result !is LoadResult.Success) {
            if (result is LoadResult.Failure) {
                if (result.error is IOException) {
                    return ErrorDialog.GENERIC
                } else if (result.code >= 500) {
                    return ErrorDialog.GENERIC
                } else if (result.code == 429) {
                    return MessageDialog(
                        Strings.resendLimitTitle,
                        Strings.resendLimitMessage,
                        Strings.resendLimitButton
                    )
                }
            }
            return NoAction
        }

        return TextAction(currentUser.await()?.email)
    }

    /**
     * Checks the freshly fetched user first so an already confirmed address returns true without
     * subscribing. Otherwise it returns whatever select yields with confirmationEventHandler as
     * the handler.
     */
    suspend fun waitForConfirmation(): Boolean = withContext(Dispatchers.IO) {
        val user = userRepository.fetchCurrentUser()

        if (user != null && user.confirmed)
            return@withContext true

        subscriptionManager.select(::confirmationEventHandler)
    }

    /**
     * Branches are checked top to bottom, so an item matching an earlier type never reaches a
     * later one, and PropertyFieldItem is only the last resort.
     */
    private fun watchForField(field: InputFieldItem<*>) {
        when (field) {
            is AttachmentsFieldItem -> bindField(
                field.successfulUploadsFlow { attachments ->
                    val request =
                        listOf(
                            PropertyRequest(
                                field.property.id,
                                attachments
                                    .distinctBy { it.key }
                                    .map { it.toRequest(AttachType.FILE) }
                            )
                        )

                    submitUpdate(
                        UserRequestBody(
                            properties = request
                        )
                    )
                },
                field
            )

            is SimpleFieldItem -> watchField(field.inputFlow, field) { item ->
                val valueField =
                    when (field.property.field) {
                        // Nickname and department have their own request fields; any other simple
                        // property is sent as a PropertyRequest keyed by its id.
                        PropertyType.NICKNAME -> UserRequestBody(nickname = item)
                        PropertyType.DEPARTMENT -> UserRequestBody(department = item)
                        else -> UserRequestBody(
                            properties = listOf(
                                PropertyRequest(
                                    field.property.id,
                                    item
                                )
                            )
                        )
                    }

                submitUpdate(valueField)
            }

            is EmailFieldItem -> watchField(field.inputFlow, field) { item ->
                submitUpdate(
                    UserRequestBody(
                        email = item
                    )
                )
            }

            is PhoneNumberItem -> watchField(field.inputFlow, field) { item ->
                submitUpdate(
                    UserRequestBody(
                        phoneNumber = item
                    )
                )
            }

            is TextFieldItem -> watchField(field.nameChanges, field) { item ->
                submitUpdate(
                    UserRequestBody(
                        name = item.first,
                        lastName = item.second
                    )
                )
            }

            is AvatarFieldItem -> watchField(field.inputFlow, field) {
                // Avatar picks bypass submitUpdate, so they neither close the screen nor refresh
                // the session through SessionUpdates.
                changeAvatar(field, it.url.toUri())
            }

            is PropertyFieldItem<*> -> {
                // Of the remaining property items, only CUSTOM ones are watched; others stay
                // display-only here.
                if (field.property.field == PropertyType.CUSTOM) {
                    watchField(field.inputFlow, field, false) { item ->
                        submitUpdate(
                            UserRequestBody(
                                properties = listOf(
                                    PropertyRequest(
                                        field.property.id,
                                        item
                                    )
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * The first coroutine waits for the built list before attaching watchers, so no item is
     * observed before it exists. The second settles adminFlag independently.
     */
    init {
        scope.launch {
            for (field in fields.await()) {
                if (field is InputFieldItem<*>) {
                    watchForField(field)
                }
            }
        }

        scope.launch {
            val user = user.await() ?: return@launch
            val companyId = user.companyId ?: return@launch
            val companyName = user.companyName ?: return@launch

            // A missing answer is treated as external, which disables group-tag editing. For
            // example, data null gives true and adminFlag false, while data false gives the
            // profile's admin status.
            val isExternalResult = companyService.isExternalCompany(companyId, companyName)
            val result = isExternalResult.data ?: true
            if (result) {
                adminFlag.value = false
            } else {
                adminFlag.value = profile.await().isAdmin
            }
        }
    }

    /**
     * Uploads the image as the avatar and sends the generic dialog only on Failure; the item's
     * load state is not touched.
     */
    private fun uploadImage(uri: Uri, field: AvatarFieldItem) = scope.launch {
        val result = profileRepository.updateAvatar(uri)

        if (result is LoadResult.Failure) {
            actionChannel.send(ErrorDialog.GENERIC)
        }
    }
    /**
     * The picked image is copied locally first; if copying yields null the method returns without
     * changing the load state. After that the state moves LOADING, then SUCCESS or ERROR.
     */
    fun changeAvatar(avatarFieldItem: AvatarFieldItem, uri: Uri) {
        scope.launch {
            val imageUri = uri.copyToLocal(context) ?: return@launch

            avatarFieldItem.loadState.value = LoadState.LOADING

            when (val result = profileRepository.updateAvatar(imageUri)) {
                is LoadResult.Success -> {
                    // Refresh the user and re-identify the session with the new avatar
                    scope.launch(Dispatchers.IO) {
                        // Without a refreshed user the analytics identify step is skipped, but the
                        // avatar still counts as changed.
                        val user = userRepository.refreshUsers() ?: return@launch

                        val profile = profileService.profile
                        val company = profileService.accountRepository.readCurrent()
                        AnalyticsTracker.identify(toSessionInfo(user, profile, company))
                    }

                    avatarFieldItem.loadState.value = LoadState.SUCCESS
                    // Preloading the new URL into Glide lets the avatar show from cache when it is
                    // next drawn.
                    GlideHolder.glide.load(result.payload.url).preload()
                }
                else -> {
                    actionChannel.send(ToastMessage(ToastStrings.avatarChangeFailed))
                    avatarFieldItem.loadState.value = LoadState.ERROR
                }
            }
        }
    }
    /**
     * A missing response yields an empty list rather than an error.
     */
    private suspend fun loadGroupTags(tagIds: List<Long>): List<Tag> {
        return tagRepository.tagsByIds(TagPropertyId.GroupTags, tagIds).data ?: emptyList()
    }
    // Completes the result once the current user's e-mail is confirmed
    private suspend fun confirmationEventHandler(event: NotificationEvent, result: CompletableDeferred<Boolean>) {

        // Only user events count, and only for the signed-in profile with a confirmed e-mail.
        // Other events leave the result pending, and a repeated complete on an already completed
        // deferred has no effect.
        if (event is UserEvent) {

            val user = event.trackable
            // This local userId shadows the constructor's, so the check compares the event's user
            // with the signed-in profile, not with the user being edited.
            val userId = user.id

            if (userId == profile.await().id) {
                if (user.email != null && user.confirmed) {
                    result.complete(true)
                }
            }
        }
    }
}
