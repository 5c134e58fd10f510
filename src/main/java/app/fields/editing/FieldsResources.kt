package app.fields.editing

import app.R

/** Colours of the field editor's rows. */
internal object ColorIds {
    val BACKGROUND = R.color.background
}

/** Messages of the field editor's save. */
internal object MessageIds {
    val SAVED = R.string.fields_saved
    val SAVE_FAILED = R.string.fields_save_failed
}
