/*
 * Label for the save-limit action inside a row, whose colour shows whether saving is allowed.
 */
package net.drabevik.turravpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.drabevik.turravpn.ui.theme.accentLight
import net.drabevik.turravpn.ui.theme.textMuted

@Composable
internal fun RowScope.SaveLimitLabel(canSave: Boolean) {
                // The text never changes; only the colour does, accentLight when canSave is true
                // and textMuted otherwise.
                Text(
                    "Сохранить лимит",
                    color = if (canSave) accentLight else textMuted,
                )
}
