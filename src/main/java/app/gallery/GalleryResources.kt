package app.gallery

import co.quateto.gap.R

/** The gallery's layouts. */
object GalleryLayouts {
    val item_image = R.layout.gallery_item_image
}

/** Ids of the gallery's views and of its item type. */
object GalleryIds {
    val item_image = R.id.item_image
    val image = R.id.image
    val progress = R.id.progress
}

object GalleryStrings {
    val load_failed = R.string.gallery_load_failed
}

object GalleryDrawables {
    val load_error = R.drawable.gallery_load_error
}
