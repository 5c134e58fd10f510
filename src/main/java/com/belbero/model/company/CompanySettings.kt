package com.belbero.model.company

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Настройки компании.
 */
@Serializable
data class CompanySettings(
    @SerialName("clients_visibility_for_user")
    val clientsVisibilityForUser: ClientVisibilitySetting = ClientVisibilitySetting.OWN,
    @SerialName("clients_table_columns")
    val clientsTableColumns: List<String> = emptyList(),
    @SerialName("who_can_edit_clients")
    val whoCanEditClients: ClientEditSetting = ClientEditSetting.OWNERS_ADMINS_MANAGERS,
    @SerialName("hidden_blocks")
    val hiddenBlocks: List<String> = emptyList(),
    val currency: String = "rub",
)
