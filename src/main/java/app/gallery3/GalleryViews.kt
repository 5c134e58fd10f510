package app.gallery3

import androidx.recyclerview.widget.RecyclerView

/** [collapseGallery] of [view]. */
fun collapseGallery(view: RecyclerView) = view.collapseGallery()

/** [expandGallery] of [view]. */
fun expandGallery(view: RecyclerView) = view.expandGallery()
