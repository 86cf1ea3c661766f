package ru.fenbenex.nativeclient

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * Same index adaptation as ItemKeyAt, applied to the content-type function.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
