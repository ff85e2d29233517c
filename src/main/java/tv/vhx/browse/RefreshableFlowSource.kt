/*
 * Exposes a value as a Flow that can be made to emit again. Each update bumps a counter paired
 * with the value, so the state flow sees a new pair even when the value is equal.
 */
package tv.vhx.browse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

class RefreshableFlowSource<T>(initialValue: T) {
    private val state = MutableStateFlow<Pair<Int, T>>(Pair(Int.MIN_VALUE, initialValue))
    val flow: Flow<T> = state.map { it.second }

    val value: T get() = state.value.second

    fun setValue(value: T) {
        state.value =
            state.value.copy(first = state.value.first + 1, second = value)
    }

    /**
     * Sends the current value to collectors again without changing it.
     */
    fun refresh() {
        state.value =
            state.value.copy(first = state.value.first + 1, second = state.value.second)
    }
}
