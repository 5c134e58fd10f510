/*
 * Builds the form item shown for one deal property. It reuses a matching item already in the given
 * list when there is one, and otherwise creates a new one seeded from the chat or, when there is
 * no chat, from the cursor bounds. The cursor's start, end and limit hold the client, organization
 * and product ids, which are loaded from repositories injected through Koin. Funnel and stage
 * spinners take their selection from the adapters passed to the constructor. Any property type
 * without its own branch goes to CustomPropertiesProvider.
 */
package app.deals

import app.attachment.field.AssignedUsersItem
import app.attachment.field.ClientFieldItem
import app.attachment.field.ProductFieldItem
import app.attachment.field.PropertyItem
import app.attachment.field.SimpleFieldItem
import app.attachment.field.SpinnerFieldItem
import app.fields.provider.CustomPropertiesProvider
import app.filter2.FunnelAdapter
import app.filter2.StageAdapter
import app.items3.DecoratedItem
import app.organization.OrganizationRepository
import app.repository2.ProductRepository
import app.ui.NumberFormatUtils
import client.repository.ClientRepository
import co.quateto.core.model.Chat
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import cursor.CursorBounds
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DealPropertiesProvider(
    private val funnelsAdapter: FunnelAdapter,
    private val stagesAdapter: StageAdapter,
    viewModelJob: Job
) : KoinComponent {

    /**
     * These delegates resolve through Koin on first access, so the repositories must be registered
     * before provide first needs one.
     */
    private val clientRepository: ClientRepository by inject()
    private val productRepository: ProductRepository by inject()
    private val organizationRepository: OrganizationRepository by inject()

    /**
     * Receives the job passed in, so its work is tied to that job.
     */
    private val defaultProvider = CustomPropertiesProvider(viewModelJob)

    /**
     * When a chat is present, its dealStageId is used even if it is null, and the cursor is
     * ignored. For example, with no chat and a cursor offset of 5, the stage id is 5.
     */
    private fun getStageId(chat: Chat?, cursor: CursorBounds?): Long? {
        return if (chat != null) chat.dealStageId else cursor?.offset
    }

    suspend fun provide(
        adapter: List<PropertyItem<*>>,
        property: Property,
        chat: Chat?,
        cursor: CursorBounds?,
        enabledFlow: Flow<Boolean>
    ): DecoratedItem<*> {

        // Worked out once and used by both the FUNNEL and STAGE branches, so both spinners point
        // at the same stage.
        val stageId = getStageId(chat, cursor)

        // Each branch first looks in the adapter list for an item of the same class and field
        // type, so an existing instance is returned instead of being replaced.
        return when (property.field) {
            PropertyType.NAME -> {
                adapter.firstOrNull {
                    it is SimpleFieldItem && it.property.field == PropertyType.NAME
                } as SimpleFieldItem? ?: SimpleFieldItem(
                    property,
                    chat?.name,
                    enabledFlow,
                    FieldIds.name
                )
            }

            PropertyType.CLIENT -> {
                // This explicit return leaves provide directly, which gives the same result as the
                // branches that yield a value.
                return adapter.firstOrNull {
                    it is ClientFieldItem && it.property.field == PropertyType.CLIENT
                } as ClientFieldItem? ?: run {
                    // -1 marks an unset id
                    val client = cursor?.start?.takeIf { it != -1L }?.let {
                        // If the repository result has no data, client stays null and the item is
                        // built without one.
                        clientRepository.getById(it).data
                    }
                    // The organization id comes from cursor.end and uses the same -1 check as the
                    // client id.
                    val organization = cursor?.end?.takeIf { it != -1L }?.let {
                        organizationRepository.getById(it).data
                    }
                    ClientFieldItem(property, enabledFlow, client, organization)
                }
            }

            PropertyType.PRODUCT -> {
                return adapter.firstOrNull {
                    it is ProductFieldItem && it.property.field == PropertyType.PRODUCT
                } as ProductFieldItem? ?: run {
                    // The product id comes from cursor.limit.
                    val product = cursor?.limit?.takeIf { it != -1L }?.let {
                        productRepository.byId(it).data
                    }
                    ProductFieldItem(property, enabledFlow, product)
                }
            }

            PropertyType.ADDITIONAL -> {
                // A new item starts with a null value rather than anything taken from the chat.
                adapter.firstOrNull {
                    it is SimpleFieldItem && it.property.field == PropertyType.ADDITIONAL
                } as SimpleFieldItem? ?: SimpleFieldItem(
                    property,
                    null,
                    enabledFlow,
                    FieldIds.additional,
                    3
                )
            }

            // Matching compares against property.field, so a COST item is never reused for PRICE.
            // A new item of either type uses FieldIds.cost, and its value is the formatted
            // dealCost, or null when there is no chat.
            PropertyType.COST, PropertyType.PRICE -> adapter.firstOrNull {
                it is SimpleFieldItem && it.property.field == property.field
            } as SimpleFieldItem? ?: SimpleFieldItem(
                property,
                chat?.let { NumberFormatUtils.formatDecimal(it.dealCost) },
                enabledFlow,
                FieldIds.cost
            )

            PropertyType.FUNNEL -> adapter.firstOrNull {
                it is SpinnerFieldItem && it.property.field == PropertyType.FUNNEL
            } as SpinnerFieldItem? ?: run {
                // Selects the funnel whose stages contain the stage id, so the funnel follows from
                // the stage.
                val funnel = funnelsAdapter.findIndex { funnel ->
                    funnel.stages.any { stage -> stage.id == stageId }
                }
                SpinnerFieldItem<co.quateto.core.model.crm.Funnel>(
                    property,
                    funnel,
                    funnelsAdapter,
                    enabledFlow,
                    FieldIds.funnel
                )
            }

            PropertyType.STAGE -> adapter.firstOrNull {
                it is SpinnerFieldItem && it.property.field == PropertyType.STAGE
            } as SpinnerFieldItem? ?: run {
                // Selects the stage whose id equals stageId.
                val stage = stagesAdapter.findIndex { stage ->
                    stage.id == stageId
                }
                SpinnerFieldItem<co.quateto.core.model.crm.Stage>(
                    property,
                    stage,
                    stagesAdapter,
                    enabledFlow,
                    FieldIds.stage
                )
            }

            // Without a chat, the item gets null users and a count of 0.
            PropertyType.ASSIGNED -> adapter.firstOrNull {
                it is AssignedUsersItem && it.property.field == PropertyType.ASSIGNED
            } as AssignedUsersItem? ?: AssignedUsersItem(
                property,
                enabledFlow,
                chat?.firstResponsibleUsers,
                chat?.responsibleUsersCount ?: 0
            )

            else -> {
                // Passes the chat's properties, or an empty list when there is no chat.
                defaultProvider.createField(adapter, property, chat?.properties ?: emptyList(), enabledFlow)
            }
        }
    }

}
