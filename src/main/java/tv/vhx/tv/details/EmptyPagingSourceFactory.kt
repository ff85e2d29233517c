/*
 * Creates a new empty paging source on every call.
 */
package tv.vhx.tv.details

internal object EmptyPagingSourceFactory : Function0<EmptyPagingSource> {

    override fun invoke() = EmptyPagingSource()
}
