package net.drabevik.turravpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.drabevik.turravpn.state.GuestCheckoutRepository
import net.drabevik.turravpn.ui.theme.accent
import net.drabevik.turravpn.ui.theme.border
import net.drabevik.turravpn.ui.theme.color1C1530
import net.drabevik.turravpn.ui.theme.surface
import net.drabevik.turravpn.ui.theme.surfaceAlt
import net.drabevik.turravpn.ui.theme.textMuted
import net.drabevik.turravpn.ui.theme.textPrimary
import net.drabevik.turravpn.ui.theme.turraFont
import net.drabevik.turravpn.ui.theme.warning

// Payment option card: its frame, icon, title, optional subtitle,
// optional disabled reason, and an arrow marker when enabled.
@Composable
private fun PaymentChoiceCard(
    choice: GuestCheckoutRepository.PaymentChoice,
    enabled: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // A disabled card is never highlighted, even when the choice is marked highlighted or is the
    // current selection.
    val highlighted = enabled && (choice.highlighted || selected)
    // Dims only the title and subtitle; the disabled reason keeps its own fixed alpha so it stays
    // readable.
    val alpha = if (enabled) 1f else 0.45f
    val shape = RoundedCornerShape(12.dp)
    // Modifier order matters: clip comes before background and clickable so both the fill and the
    // ripple follow the rounded shape, and padding comes last so the whole card, padding included,
    // takes taps. With enabled false, clickable ignores taps.
    val modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 74.dp)
        .clip(shape)
        .background(if (highlighted) color1C1530 else surface)
        .border(1.dp, if (highlighted) accent else border, shape)
        .clickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 14.dp)

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(surfaceAlt),
            contentAlignment = Alignment.Center,
        ) {
            Text(choice.icon, fontSize = 18.sp)
        }

        Spacer(Modifier.width(12.dp))

        // Weight gives the text column all remaining width, which pushes the arrow to the right
        // edge.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    choice.title,
                    color = textPrimary.copy(alpha = alpha),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = turraFont,
                )
            }
            // A blank subtitle drops both the text and its spacer, leaving no empty gap.
            if (choice.subtitle.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(
                    choice.subtitle,
                    color = textMuted.copy(alpha = alpha),
                    fontSize = 11.sp,
                    fontFamily = turraFont,
                )
            }
            // Shown whenever a reason is set, whether or not the card is enabled.
            choice.disabledReason?.let { reason ->
                Spacer(Modifier.height(4.dp))
                Text(
                    reason,
                    color = warning.copy(alpha = 0.9f),
                    fontSize = 11.sp,
                    fontFamily = turraFont,
                )
            }
        }

        if (enabled) {
            Text("↗", color = textMuted, fontSize = 16.sp)
        }
    }
}
