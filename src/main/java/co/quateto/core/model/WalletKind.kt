/*
 * Wallet kinds, with matching wire names for both kotlinx.serialization and Gson, so either
 * serializer reads them.
 */
package co.quateto.core.model

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class WalletKind {
    @SerialName("card")
    @SerializedName("card")
    CARD,

    @SerialName("invoice")
    @SerializedName("invoice")
    INVOICE,

    /**
     * The wire name has a hyphen, unlike the constant.
     */
    @SerialName("in-app")
    @SerializedName("in-app")
    INAPP
}
