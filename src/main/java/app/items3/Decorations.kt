package app.items3

import androidx.annotation.ColorRes

/**
 * Offsets here are in dp, while DecoratedItem stores pixels. Equality of this class decides
 * hasSameContent for DecorationHolder items.
 */
data class Decorations(
    val topShadow: Boolean = false,
    val bottomShadow: Boolean = false,
    val divider: Boolean = false,
    val dividerRespectsOffsets: Boolean = false,
    val bottomShadowRespectsOffsets: Boolean = false,
    val dividerLeftOffsetDp: Int = 0,
    val dividerRightOffsetDp: Int = 0,
    val topOffsetsDp: Int = 0,
    val bottomOffsetsDp: Int = 0,
    val leftOffsetsDp: Int = 0,
    val rightOffsetsDp: Int = 0,
    @ColorRes val backgroundColorRes: Int = 0,
    val backgroundColorIncludeOffsets: Boolean = true,
)
