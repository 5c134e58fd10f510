/*
 * Lets a RecyclerView lock or unlock its scrolling; both calls do nothing unless the layout
 * manager is a GalleryLayoutManager.
 */
package app.gallery3

import androidx.recyclerview.widget.RecyclerView
import co.quateto.gallery.utils.GalleryLayoutManager

fun RecyclerView.collapseGallery() {
    (layoutManager as? GalleryLayoutManager)?.lockScrolling()
}

fun RecyclerView.expandGallery() {
    (layoutManager as? GalleryLayoutManager)?.unlockScrolling()
}
