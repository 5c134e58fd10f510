/*
 * A memberless singleton that implements the Marker interface.
 */
package pipeline

import common.Marker

object Placeholder : Marker
