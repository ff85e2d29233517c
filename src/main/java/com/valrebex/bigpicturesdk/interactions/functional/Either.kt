/*
 * Carries a failure as Left or a result as Right; either calls exactly one of its two functions,
 * by case.
 */
package com.valrebex.bigpicturesdk.interactions.functional

/** A failure ([Left]) or a result ([Right]). */
sealed class Either<out L, out R> {
    data class Left<out L>(val a: L) : Either<L, Nothing>()
    data class Right<out R>(val b: R) : Either<Nothing, R>()

    fun either(fnL: (L) -> Unit, fnR: (R) -> Unit) = when (this) {
        is Left -> fnL(a)
        is Right -> fnR(b)
    }
}
