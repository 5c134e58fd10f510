/*
 * Marker interface with no members; implementing it makes showUserActions callable.
 */
package co.quateto.core.misc

interface ScreenComponent
