/*
 * Chooses whether a sheet row is inserted first or appended.
 */
package dialog

enum class Gravity {
    TOP,
    BOTTOM
}
