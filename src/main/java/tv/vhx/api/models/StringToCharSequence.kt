/*
 * Adapts a String to CharSequence by returning the same instance.
 */
package tv.vhx.api.models

private object StringToCharSequence : (String) -> CharSequence {
    override fun invoke(string: String): CharSequence = string
}
