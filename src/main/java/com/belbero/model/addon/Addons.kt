/*
 * Wrapper for a list of addons, which may itself be null.
 */
package com.belbero.model.addon

data class Addons(
    val data: List<Addon>?
)
