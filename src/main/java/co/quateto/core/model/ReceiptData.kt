/*
 * Holds a serialized billing receipt with its optional wallet and plan. A wallet that has both a
 * price and a currency overrides the displayed current price. All other prices go through one
 * shared ruble formatter.
 */
package co.quateto.core.model

import com.belbero.model.bootstrap.Plan
import java.text.DecimalFormat
import java.text.NumberFormat
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReceiptData(
	val receipt: Receipt,
	val wallet: Wallet?,
	@SerialName("addons_blocked")
	val addonsBlocked: Boolean,
	val plan: Plan,
	val payed: Boolean
) {
	val isSuccessful: Boolean
		get() {
			val wallet = wallet
			return wallet != null && receipt.nextPaymentAt?.isAfterNow == true
		}

	fun formatPrice(): String {
		val wallet = wallet
		return if (wallet?.price != null && wallet.priceCurrency != null) {
			"${wallet.price} ${wallet.priceCurrency}"
		} else {
			numberFormat.format(receipt.currentPrice)
		}
	}

	fun formatWhatsappPrice(): String {
		return numberFormat.format(receipt.whatsappPrice)
	}

	fun formatAdditionalPrice(): String {
		return numberFormat.format(receipt.additionalLicensesPrice)
	}

	fun formatNextPrice(): String {
		return numberFormat.format(receipt.nextPaymentPrice)
	}

	companion object {

		/**
		 * Built once on first use and shared by every receipt. The integer instance drops
		 * fractions and groups digits by the default locale, so 1500 prints as "1,500 ₽" in an
		 * English locale.
		 */
		private val numberFormat by lazy {
			(NumberFormat.getIntegerInstance() as DecimalFormat).apply {
				positiveSuffix = " ₽"
			}
		}
	}
}
