/*
 * Adapts a Kotlin two-argument function to an RxJava BiConsumer so it can receive paired callback
 * values.
 */
package tv.vhx.ui.access

import io.reactivex.functions.BiConsumer

class GateFragmentBiConsumer(@JvmField val function: Function2<Any?, Any?, Unit>) : BiConsumer<Any?, Any?> {
    override fun accept(t1: Any?, t2: Any?) {
        function.invoke(t1, t2)
    }
}
