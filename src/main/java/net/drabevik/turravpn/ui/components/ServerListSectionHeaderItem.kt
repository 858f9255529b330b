/*
 * Wraps a header composable as a lazy-list item body, ignoring the scope; skips the group when
 * Compose permits, otherwise draws the header.
 */
package net.drabevik.turravpn.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

internal class ServerListSectionHeaderItem(
  private val header: (Composer, Int) -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override operator fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
    if ((changed and 0x11) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      header(composer, 0)
    }
  }
}
