package app.files

import co.quateto.gap.R

/**
 * Icons of the file pickers' sources.
 */
object IconIds {
    val camera = R.drawable.ic_source_camera
    val gallery = R.drawable.ic_source_gallery
    val file = R.drawable.ic_source_file
}
