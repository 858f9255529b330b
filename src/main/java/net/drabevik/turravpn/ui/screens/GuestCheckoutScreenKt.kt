package net.drabevik.turravpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.drabevik.turravpn.state.AlertType
import net.drabevik.turravpn.state.CheckoutAlert
import net.drabevik.turravpn.ui.theme.AccentLight
import net.drabevik.turravpn.ui.theme.Danger
import net.drabevik.turravpn.ui.theme.Success
import net.drabevik.turravpn.ui.theme.SurfaceAlt
import net.drabevik.turravpn.ui.theme.TextPrimary
import net.drabevik.turravpn.ui.theme.TurraFont
import net.drabevik.turravpn.ui.theme.Warning

@Composable
private fun CheckoutHeader(
    title: String,
    onBack: () -> Unit,
    actionLabel: String,
    onAction: (() -> Unit)?,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Clipping before clickable keeps the press ripple circular.
        Text(
            "←",
            color = TextPrimary,
            fontSize = 22.sp,
            modifier = Modifier.clip(CircleShape).clickable { onBack() }.padding(horizontal = 12.dp, vertical = 4.dp),
        )
        // weight(1f) gives the title all the width the side items leave over.
        Text(
            title,
            color = TextPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = TurraFont,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f),
        )
        // With no action, actionLabel is ignored, and a fixed spacer roughly balances the back
        // arrow so the centred title stays near the middle of the row.
        if (onAction != null) {
            Text(
                actionLabel,
                color = AccentLight,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = TurraFont,
                modifier = Modifier.clickable { onAction() }.padding(horizontal = 12.dp, vertical = 4.dp),
            )
        } else {
            Spacer(Modifier.width(48.dp)) // fixed-width filler when there is no action
        }
    }
}

@Composable
private fun AlertBanner(alert: CheckoutAlert) {
    // The when must cover every AlertType, so a new type needs a colour here.
    val colors = when (alert.type) {
        AlertType.Error -> Danger
        AlertType.Success -> Success
        // Info alerts use the Warning colour.
        AlertType.Info -> Warning
    }
    // Modifier order matters here: the bottom padding comes before the clip so the 12dp gap stays
    // outside the card; the clip comes before the background so the fill gets rounded corners; the
    // last padding sits inside the border.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(SurfaceAlt)
            .border(1.dp, colors.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .padding(12.dp),
    ) {
        Text(alert.message, color = colors, fontSize = 13.sp, fontFamily = TurraFont)
    }
}
