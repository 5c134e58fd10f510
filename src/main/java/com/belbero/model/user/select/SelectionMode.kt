/*
 * Two selection modes: ADD has ordinal 0 and SELECT has ordinal 1.
 */
package com.belbero.model.user.select

public enum class SelectionMode {
    ADD, SELECT
}
