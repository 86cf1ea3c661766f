package ru.fenbenex.nativeclient

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * Adapts a per-item key function to the index-based form the lazy list asks for.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
