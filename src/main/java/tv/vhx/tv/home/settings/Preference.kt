package tv.vhx.tv.home.settings

/**
 * A setting the user can change.
 */
sealed class Preference {

    /** A setting chosen from a list of [Option]s. */
    class ListPreference(val title: String, val options: List<Option<*>>) : Preference() {

        /**
         * One choice: its [name] and [description], the value it stands for, and what choosing it
         * does ([setValue]).
         */
        class Option<T>(
            val name: String,
            val description: String,
            private val valueProvider: () -> T,
            private val onSelected: () -> Unit
        ) {
            val value: T get() = valueProvider()

            fun setValue() = onSelected()
        }
    }
}
