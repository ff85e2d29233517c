package tv.vhx.ui

/**
 * A view drawn entirely from a state value: [render] shows [S]; [setState] is the same call.
 */
interface StatefulView<S> {
    fun render(state: S)

    fun setState(state: S) = render(state)
}
