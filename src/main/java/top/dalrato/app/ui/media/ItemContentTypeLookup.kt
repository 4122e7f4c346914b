package top.dalrato.app.ui.media

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the item's content type from the grid index, which must lie inside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
