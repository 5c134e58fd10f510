package app.common.items

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A form row that lists the form's errors; [highlighted] once a save has failed.
 */
interface ErrorsItem {
    val highlighted: MutableStateFlow<Boolean>
}
