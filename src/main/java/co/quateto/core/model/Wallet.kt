/*
 * Serializable wallet with a kind, optional payment credentials and an optional price and
 * currency; canUpdate and isGoogle read kind and credentials.
 */
package co.quateto.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Wallet(
    val credentials: PaymentCredentials?,
    val kind: WalletKind,
    val price: Int? = 0,
    @SerialName("price_currency")
    val priceCurrency: String? = null
) {
    fun canUpdate(userId: Long): Boolean = when (kind) {
        WalletKind.CARD, WalletKind.INVOICE -> {
            true
        }
        // In-app wallets can be updated only when credentials come from Google and belong to
        // userId; null credentials give false.
        WalletKind.INAPP -> {
            (credentials?.provider == InappProvider.GOOGLE && this.credentials?.userId == userId)
        }
    }

    fun isGoogle(): Boolean = kind == WalletKind.INAPP && credentials?.provider == InappProvider.GOOGLE
}
