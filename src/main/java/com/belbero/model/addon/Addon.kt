package com.belbero.model.addon

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * id, key and settingsUrl have no defaults and must always be supplied explicitly.
 */
@Parcelize
data class Addon(
    val id: Long,
    val key: String,
    val imageUrl: String? = "",
    val price: Int = 0,
    val description: String = "",
    val priceDescription: String? = "",
    val title: String = "",
    val status: AddonStatus = AddonStatus.INACTIVE,
    val promoImages: List<String> = listOf(),
    val promoDescription: String = "",
    val settingsUrl: String?
) : Parcelable
