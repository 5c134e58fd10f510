/*
 * Two-state off and on choice for filter settings, each with a title string resource.
 */
package app.callfilter

import app.di7.StringIds

enum class OnOffOption(val titleRes: Int) {
    OFF(StringIds.filterOff),
    ON(StringIds.filterOn);
}
