/*
 * Turns a per-item content-type function into a per-index one over a fixed list; the index must
 * lie within items.
 */
package net.drabevik.turravpn.ui.screens

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
