/*
 * Page hooks called with the toolbar when a page gains or loses selection.
 */
package app.ui3

import androidx.appcompat.widget.Toolbar

interface ToolbarPageCallback {

    fun onSelected(toolbar: Toolbar)

    fun onDeselected(toolbar: Toolbar)

}
