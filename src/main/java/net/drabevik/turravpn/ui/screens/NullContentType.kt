/*
 * Content-type function that returns null for every item, so all items share one content type.
 */
package net.drabevik.turravpn.ui.screens

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
