/*
 * The three states a LockStateController can hold; DISABLED is the one isDisabled reports.
 */
package app.items3

enum class LockState {
    UNLOCKED,
    LOCKED,
    DISABLED
}
