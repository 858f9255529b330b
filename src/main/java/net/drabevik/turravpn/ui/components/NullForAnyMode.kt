/*
 * Function that ignores its connection mode and always returns null.
 */
package net.drabevik.turravpn.ui.components

import net.drabevik.turravpn.core.model.ConnectionMode

object NullForAnyMode : Function1<ConnectionMode, Nothing?> {
  override operator fun invoke(it: ConnectionMode): Nothing? = null
}
