/*
 * Enumerates three amount modes, with ordinals 0, 1 and 2 in declared order.
 */
package com.belbero.model.user.select

public enum class AmountMode {
    SINGLE, MULTIPLE, ONE_OR_MORE
}
