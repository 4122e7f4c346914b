package top.dalrato.app.ui.media

/** items(...) 的默认 key 函数,对任何 item 都返回 null. */
object NullItemKey : (Any?) -> Any? {
    /**
     * A null key leaves the grid to key each item by its position.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
