/*
 * Label for a top-up action inside a row that shows the current amount in rubles.
 */
package net.drabevik.turravpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight
import net.drabevik.turravpn.ui.theme.accentLight

@Composable
internal fun RowScope.TopUpAmountLabel(amount: MutableIntState) {
                    // Reading amount.intValue here makes the label recompose when the amount
                    // changes; 500 shows "Пополнить на 500 ₽".
                    Text("Пополнить на ${amount.intValue} ₽",
                        color = accentLight, fontWeight = FontWeight.SemiBold)
}
