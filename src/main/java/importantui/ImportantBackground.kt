package importantui

import co.quateto.gap.R

/** Background colour of the important-messages rows. */
val ImportantBackground: Int = R.color.important_background
