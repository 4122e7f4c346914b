package top.dalrato.app.ui.media

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie inside items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
