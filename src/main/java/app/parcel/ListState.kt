/*
 * Names seven list states with no data or behavior attached.
 */
package app.parcel

enum class ListState {

    EMPTY_SEARCH,
    EMPTY,
    LOADING,
    REFRESH_LOADING,
    LIST,
    ERROR,
    EXISTS
}
