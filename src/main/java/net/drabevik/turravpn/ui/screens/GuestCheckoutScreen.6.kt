package net.drabevik.turravpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.drabevik.turravpn.ui.theme.accent
import net.drabevik.turravpn.ui.theme.border as borderColor
import net.drabevik.turravpn.ui.theme.surface
import net.drabevik.turravpn.ui.theme.textMuted
import net.drabevik.turravpn.ui.theme.textPrimary
import net.drabevik.turravpn.ui.theme.turraFont

@Composable
private fun RadioDot(selected: Boolean) {
    Box(
        modifier = Modifier
            .size(18.dp)
            .border(1.dp, if (selected) accent else textMuted, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        if (selected) {
            // Centred in the 18dp ring, the 8dp dot leaves a 5dp gap on each side ((18 - 8) / 2).
            Box(Modifier.size(8.dp).clip(CircleShape).background(accent))
        }
    }
}

@Composable
private fun OrderSummaryBar(label: String, caption: String, value: String) {
    // Clip comes before background so the fill takes the rounded corners, and the border reuses
    // the same 16dp shape to trace them. Padding comes last, so the 18dp sits inside the outline.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(surface)
            .border(1.dp, borderColor, RoundedCornerShape(16.dp))
            .padding(18.dp)
    ) {
        Text(label, color = textMuted, fontSize = 12.sp, fontFamily = turraFont)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // As the row's only child, weight(1f) gives this column all of the row's width.
            Column(Modifier.weight(1f)) {
                // The value is shown large, with the caption beneath it.
                Text(
                    value, color = textPrimary, fontSize = 27.sp,
                    fontWeight = FontWeight.Bold, fontFamily = turraFont
                )
                Text(caption, color = textMuted, fontSize = 12.sp, fontFamily = turraFont)
            }
        }
    }
}
