package net.drabevik.turravpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.drabevik.turravpn.ui.components.SecondaryButton
import net.drabevik.turravpn.ui.theme.accent
import net.drabevik.turravpn.ui.theme.danger
import net.drabevik.turravpn.ui.theme.surfaceAlt
import net.drabevik.turravpn.ui.theme.textMuted
import net.drabevik.turravpn.ui.theme.textPrimary
import net.drabevik.turravpn.ui.theme.turraFont

// Card with a spinner, a title, a hint, an optional button that opens the
// payment page, and a cancel link.
@Composable
private fun WaitingBlock(
    title: String,
    paymentUrl: String?,
    onPaymentUrlClick: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // Clip precedes background so the fill takes the 16.dp corners. Padding comes last, insetting
    // the content inside the filled card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(surfaceAlt)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = accent)
        Spacer(Modifier.height(14.dp))
        Text(title, color = textPrimary, fontSize = 14.sp, fontFamily = turraFont,
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(
            "Уже оплатили? Подписка подтянется сама.", color = textMuted, fontSize = 11.sp,
            fontFamily = turraFont, textAlign = TextAlign.Center,
        )
        // The spacer sits inside the check so no gap is left when there is no URL. The smart cast
        // passes a non-null String to onPaymentUrlClick.
        if (paymentUrl != null) {
            Spacer(Modifier.height(14.dp))
            SecondaryButton("Открыть оплату") { onPaymentUrlClick(paymentUrl) }
        }
        Spacer(Modifier.height(10.dp))
        // Clip comes before clickable so the ripple follows the rounded corners. Padding comes
        // after it, so the padded area is part of the touch target.
        Text(
            "Отменить оплату", color = danger, fontSize = 14.sp,
            fontWeight = FontWeight.Bold, fontFamily = turraFont,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable { onCancel() }
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}
