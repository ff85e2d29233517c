/*
 * Adapts a two-argument Kotlin function into an RxJava BiConsumer, passing the result and error
 * through unchanged.
 */
package tv.vhx.tv.details

import io.reactivex.functions.BiConsumer

class TvItemDetailsViewModelConsumer(private val function: Function2<Any?, Any?, *>) : BiConsumer<Any?, Any?> {

    override fun accept(res: Any?, err: Any?) {
        function.invoke(res, err)
    }
}
