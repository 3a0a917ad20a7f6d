package club.melrobex.app.stream

// Сортировка пар по первому элементу (Double).
class DiscoverLensesSortComparator<T> : Comparator<T> {
    /**
     * Any element that is not a Pair with a Double first makes the cast throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int {
        @Suppress("UNCHECKED_CAST")
        return compareValues((a as Pair<Double, *>).first, (b as Pair<Double, *>).first)
    }
}
