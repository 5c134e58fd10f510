/*
 * RequestResult that carries optional text, which is null when no argument is given.
 */
package app.ui3

import app.navigation.RequestResult

class TextAction(val text: String? = null) : RequestResult
