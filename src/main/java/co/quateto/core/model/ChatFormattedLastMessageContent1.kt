/*
 * Identity function object: invoking it returns the given string unchanged.
 */
package co.quateto.core.model

internal object ChatFormattedLastMessageContent1 : (String) -> String {
    override fun invoke(it: String) = it

}
