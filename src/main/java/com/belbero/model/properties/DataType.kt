/*
 * Lists the kinds of value a property can hold, each with a wire name for serialization and a
 * string resource for its display title.
 */
package com.belbero.model.properties

import com.belbero.R
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DataType(
    val titleRes: Int
) {
    @SerialName("static")
    STATIC(R.string.data_type_static),
    @SerialName("string")
    STRING(R.string.data_type_string),
    @SerialName("number")
    NUMBER(R.string.data_type_number),
    @SerialName("date")
    DATE(R.string.data_type_date),
    @SerialName("list")
    LIST(R.string.data_type_list),
    @SerialName("attachment")
    ATTACHMENT(R.string.data_type_attachment),
    @SerialName("link")
    LINK(R.string.data_type_link),
    @SerialName("entity")
    ENTITY(R.string.data_type_entity),
    @SerialName("string_list")
    STRING_LIST(R.string.data_type_string_list),
    @SerialName("multi_select")
    MULTI_SELECT(R.string.data_type_multi_select),
    @SerialName("number_list")
    NUMBER_LIST(R.string.data_type_number_list),
    /**
     * Having no SerialName, it is encoded as "UNKNOWN"; Property falls back to it when data_type
     * is absent.
     */
    UNKNOWN(R.string.data_type_unknown);
}
