package resources

import co.quateto.gap.R

/**
 * Texts of the task form's performers field.
 */
object ItemStrings {
    val performersHint = R.string.task_performers_hint
}
