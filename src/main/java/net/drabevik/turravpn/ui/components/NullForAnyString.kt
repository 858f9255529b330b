/*
 * Function ignoring any string, null included, and always returning null.
 */
package net.drabevik.turravpn.ui.components

object NullForAnyString : Function1<String?, Nothing?> {
  override operator fun invoke(it: String?): Nothing? = null
}
