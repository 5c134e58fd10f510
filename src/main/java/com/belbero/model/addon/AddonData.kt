/*
 * Wrapper holding a single Addon in its data property.
 */
package com.belbero.model.addon

data class AddonData(
    val data: Addon
)
