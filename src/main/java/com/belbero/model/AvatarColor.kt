/*
 * Maps avatar color names to a gradient drawable and a color resource, reachable both by serial
 * name during decoding and by codename through from. DEFAULT and SALMON use the same salmon
 * resources, so they look identical.
 */
package com.belbero.model

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AvatarColor(val codename: String, @DrawableRes val gradient: Int, @ColorRes val color: Int) {
    @SerialName("default")
    DEFAULT("default", R.drawable.gradient_salmon, R.color.avatar_color_salmon),

    @SerialName("salmon")
    SALMON("salmon", R.drawable.gradient_salmon, R.color.avatar_color_salmon),

    @SerialName("light-slate-gray")
    GRAY("light-slate-gray", R.drawable.gradient_light_slate_gray, R.color.avatar_color_gray),

    @SerialName("bright-greenish-blue")
    BLUE("bright-greenish-blue", R.drawable.gradient_bright_greenish_blue, R.color.avatar_color_blue),

    @SerialName("fire-sienna")
    SIENNA("fire-sienna", R.drawable.gradient_fire_sienna, R.color.avatar_color_sienna),

    @SerialName("aquamarine")
    AQUAMARINE("aquamarine", R.drawable.gradient_aquamarine, R.color.avatar_color_aquamarine),

    @SerialName("green-jungle")
    JUNGLE("green-jungle", R.drawable.gradient_green_jungle, R.color.avatar_color_jungle),

    @SerialName("orange-yellow")
    YELLOW("orange-yellow", R.drawable.gradient_orange_yellow, R.color.avatar_color_yellow),

    @SerialName("medium-purple")
    PURPLE("medium-purple", R.drawable.gradient_medium_purple, R.color.avatar_color_purple);

    companion object {

        /**
         * Scans values() in declaration order for an exact, case-sensitive codename match:
         * from("salmon") gives SALMON, while from("Salmon"), an empty string or an unknown name
         * falls back to DEFAULT.
         */
        fun from(color: String): AvatarColor {
            for (avatarColor in values()) {
                if (avatarColor.codename == color) {
                    return avatarColor
                }
            }
            return DEFAULT
        }
    }
}
