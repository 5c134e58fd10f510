/*
 * Names the fields a property can be bound to, with CUSTOM for user-defined ones; each wire name
 * is the constant name in lowercase.
 */
package com.belbero.model.properties

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PropertyType {
    /**
     * Property.toPropertyId builds ids by lowercasing the constant name, so renaming a constant
     * changes those ids even if its SerialName stays.
     */
    @SerialName("full_name")
    FULL_NAME,
    @SerialName("phones")
    PHONES,
    @SerialName("organization")
    ORGANIZATION,
    @SerialName("address")
    ADDRESS,
    @SerialName("emails")
    EMAILS,
    @SerialName("additional")
    ADDITIONAL,
    @SerialName("list_tags")
    LIST_TAGS,
    @SerialName("interactive_inbox_contact_ids")
    INTERACTIVE_INBOX_CONTACT_IDS,
    @SerialName("name")
    NAME,
    @SerialName("inn")
    INN,
    @SerialName("client")
    CLIENT,
    @SerialName("cost")
    COST,
    @SerialName("funnel")
    FUNNEL,
    @SerialName("stage")
    STAGE,
    @SerialName("product")
    PRODUCT,
    @SerialName("content")
    CONTENT,
    @SerialName("linked")
    LINKED,
    @SerialName("date_time")
    DATE_TIME,
    @SerialName("priority")
    PRIORITY,
    @SerialName("performers")
    PERFORMERS,
    @SerialName("assigned")
    ASSIGNED,
    @SerialName("price")
    PRICE,
    @SerialName("units")
    UNITS,
    @SerialName("last_name")
    LAST_NAME,
    @SerialName("nickname")
    NICKNAME,
    @SerialName("department")
    DEPARTMENT,
    @SerialName("phone_number")
    PHONE_NUMBER,
    @SerialName("group_tags")
    GROUP_TAGS,
    @SerialName("email")
    EMAIL,
    @SerialName("company_name")
    COMPANY_NAME,
    /**
     * Property.field defaults to this when the JSON has no field key.
     */
    @SerialName("custom")
    CUSTOM,
}
