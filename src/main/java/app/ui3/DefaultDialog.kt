/*
 * MessageDialog with the default title, message and positive-button strings, reachable only
 * through DEFAULT, since the constructor is private.
 */
package app.ui3

import app.res.StringIds

class DefaultDialog private constructor() : MessageDialog(
    StringIds.DEFAULT_DIALOG_TITLE,
    StringIds.DEFAULT_DIALOG_MESSAGE,
    StringIds.DEFAULT_DIALOG_POSITIVE
) {

    companion object {

        val DEFAULT = DefaultDialog()
    }

}
