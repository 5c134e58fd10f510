package app.client.viewmodel

import app.attachment.field.EmailFieldItem
import app.attachment.field.PhoneNumberItem
import app.contact.ContactRepository
import app.organization.OrganizationRepository
import app.property.PropertyRepository
import app.repository2.AssignedRepository
import app.repository2.CustomTagRepository
import app.resources.AppHelper
import app.di6.IconResourceHolder
import app.ui.addChip
import client.repository.ClientRepository
import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.belbero.model.contact.Client
import com.belbero.model.inbox.InboxContact
import com.belbero.model.properties.Property
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ClientViewModel(savedStateHandle: SavedStateHandle) : ViewModel(), KoinComponent {

    private val clientRepository by inject<ClientRepository>()
    private val assignedRepository by inject<AssignedRepository>()
    private val context by inject<Context>()
    private val organizationRepository by inject<OrganizationRepository>()
    private val customTagRepository by inject<CustomTagRepository>()
    private val propertyRepository by inject<PropertyRepository>()
    private val contactRepository by inject<ContactRepository>()

    private val args = savedStateHandle.navArgs<ClientActivityArgs>()
    /**
     * Read once at construction, so the client shown never changes for this ViewModel.
     */
    private val clientId = args.value.id
    private val organizationLog = clientRepository.findOneSubscribed(clientId)

    /**
     * Drops Loading emissions, so collectors only ever see a finished result, success or error.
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
     * Emits false whenever there is no data, so it also stays false while loading and after an
     * error. Either archive or delete permission is enough.
     */
    val permissionFlow: Flow<Boolean> = organizationLog.map {
        it.data
            ?.permissions
            ?.let { permission -> permission.archive || permission.delete }
            ?: false
    }

    /**
     * Reads each field's current text once when called, keeping only non-blank entries in sequence
     * order.
     */
    private fun emailValues(items: Sequence<Any?>): List<String> =
        items.filterIsInstance<EmailFieldItem>()
            .map { it.textFlow.value }
            .filter { it.isNotBlank() }
            .toList()

    private fun phoneNumberValues(items: Sequence<Any?>): List<String> =
        items.filterIsInstance<PhoneNumberItem>()
            .map { it.textFlow.value }
            .filter { it.isNotBlank() }
            .toList()

    /**
     * Combine emits only after both flows have emitted once, and fields stay read-only unless both
     * are true.
     */
    val fieldsEditable = isUserAssignedFlow
        .combine(permissionFlow) { assigned, permitted ->
            assigned && permitted
        }

    val iconResource = activeTabFlow
        .combine(isUserAssignedFlow) { tab, assigned ->
            when {
                // Any tab other than INFO shows no icon, whatever the assignment state.
                tab != Tab.INFO -> IconResourceHolder.noIcon
                assigned -> IconResourceHolder.infoEnabled
                else -> IconResourceHolder.infoDisabled
            }
        }


    object HiddenPropertySelector : (Property) -> Boolean {
        override fun invoke(property: Property) = property.hidden
    }

    object ChipFactory : (InboxContact, ChipGroup) -> Chip {
        override fun invoke(contact: InboxContact, group: ChipGroup) = group.addChip(
            1, contact.displayName(), null, contact.kind.smallIconRes,
        )
    }

    object ContactIdSelector : (InboxContact) -> Any? {
        override fun invoke(contact: InboxContact) = contact.id
    }

    class ListTagsSuspend(private val viewModel: ClientViewModel) {
        /**
         * A result without data yields an empty list instead of null.
         */
        suspend operator fun invoke(tagIds: List<Long>): List<Tag> =
            viewModel.customTagRepository.tagsByIds(TagPropertyId.ListTags, tagIds)
                .data.orEmpty()
    }

    class CustomTagSuspend(
        private val viewModel: ClientViewModel,
        private val property: Property,
    ) {
        /**
         * Tags are looked up under this property's id, so the same tag ids can resolve differently
         * for each property.
         */
        suspend operator fun invoke(tagIds: List<Long>): List<Tag> =
            viewModel.customTagRepository.tagsByIds(TagPropertyId.Custom(property.id), tagIds)
                .data.orEmpty()
    }
}
