/*
 * Lists the kinds of record a property can refer to, pairing each wire name with an icon, a
 * plural-form title string, an analytics label and a plurals resource for counted text.
 */
package com.belbero.model.properties

import com.belbero.R
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Arguments run icon, title, analytics name, plurals; only analyticsName is not a resource id.
 */
@Serializable
enum class EntityType(
    val iconRes: Int,
    val titleMultipleRes: Int,
    val analyticsName: String,
    val plural: Int,
) {
    /**
     * Wire names here are capitalized, unlike the lowercase names in the other enums, and must
     * match that casing exactly.
     */
    @SerialName("Organization")
    ORGANIZATION(
        R.drawable.ic_company_24dp,
        R.string.entity_type_organizations_multiple,
        "organization",
        R.plurals.organizations,
    ),
    @SerialName("Client")
    CLIENT(
        R.drawable.ic_persons_gray_24dp,
        R.string.entity_type_contacts_multiple,
        "client",
        R.plurals.clients,
    ),
    @SerialName("Deal")
    DEAL(
        R.drawable.ic_case_gray_24dp,
        R.string.entity_type_deals_multiple,
        "deal",
        R.plurals.deals,
    ),
    @SerialName("Task")
    TASK(
        R.drawable.ic_task_done_gray_24dp,
        R.string.entity_type_tasks_multiple,
        "task",
        R.plurals.tasks,
    ),
    @SerialName("User")
    USER(
        R.drawable.ic_person_gray_24dp,
        R.string.entity_type_employees_multiple,
        "user",
        R.plurals.users,
    ),
    @SerialName("Funnel")
    FUNNEL(
        R.drawable.ic_diagram_gray_24dp,
        R.string.entity_type_funnels_multiple,
        "funnel",
        R.plurals.funnels,
    ),
    /**
     * Wire name and analytics label differ: it reads "CustomerProduct" but reports "product", just
     * as CUSTOMERSERVICE reports "service".
     */
    @SerialName("CustomerProduct")
    CUSTOMERPRODUCT(
        R.drawable.ic_product_gray_24dp,
        R.string.entity_type_products_multiple,
        "product",
        R.plurals.products,
    ),
    @SerialName("CustomerService")
    CUSTOMERSERVICE(
        R.drawable.ic_service_gray_24dp,
        R.string.entity_type_services_multiple,
        "service",
        R.plurals.services,
    ),
    /**
     * No SerialName, so it is encoded as "UNKNOWN"; Property defaults entityType to it when
     * entity_type is absent.
     */
    UNKNOWN(R.drawable.ic_properties_gray_24dp, R.string.entity_type_unknown, "", R.plurals.unknown_entities),
}
