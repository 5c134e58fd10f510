package app.ui

import android.view.View
import androidx.annotation.StringRes
import app.ui4.showSnackbar

/** [showSnackbar] under the name the contacts screen (ContactsFragment) calls. */
fun snackBar(view: View?, @StringRes text: Int) = view.showSnackbar(text)
