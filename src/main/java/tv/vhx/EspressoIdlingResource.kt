package tv.vhx

import java.util.concurrent.atomic.AtomicInteger

/** Counts work in progress so UI tests can wait until the app is idle. */
object EspressoIdlingResource {
    private val counter = AtomicInteger()

    val isIdle: Boolean get() = counter.get() == 0

    fun increment() {
        counter.incrementAndGet()
    }

    fun decrement() {
        if (counter.get() > 0) counter.decrementAndGet()
    }
}
