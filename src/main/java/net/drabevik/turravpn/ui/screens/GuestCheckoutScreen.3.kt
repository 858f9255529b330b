package net.drabevik.turravpn.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.drabevik.turravpn.core.cabinet.TariffPeriod
import net.drabevik.turravpn.state.GuestCheckoutRepository
import net.drabevik.turravpn.ui.components.BadgeStyle
import net.drabevik.turravpn.ui.components.Badge
import net.drabevik.turravpn.ui.components.glass
import net.drabevik.turravpn.ui.theme.accent
import net.drabevik.turravpn.ui.theme.textMuted
import net.drabevik.turravpn.ui.theme.textPrimary
import net.drabevik.turravpn.ui.theme.turraFont

// Plan-step selection helper: picks the tapped period by its length in days.
private fun planStepSelectPeriod(repository: GuestCheckoutRepository, period: TariffPeriod) {
    // The repository gets only the period length in days.
    repository.selectPeriod(period.days)
}

// Card that draws one subscription period option.
@Composable
private fun PeriodCard(title: String, price: String, perMonth: String, discountPercent: Int?, isHot: Boolean, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(22.dp)
    // Modifier order matters: clickable comes before padding, so taps on the padded edge also
    // select the card. The border is only added when selected.
    Column(
        modifier = modifier
            .heightIn(min = 112.dp)
            .glass(shape, tinted = selected)
            .then(if (selected) Modifier.border(2.dp, accent.copy(alpha = 0.8f), shape) else Modifier)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight gives the title the width the badge leaves, so a long title wraps instead of
            // pushing the badge out.
            Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, fontFamily = turraFont, modifier = Modifier.weight(1f))
            if (isHot) Badge("Хит", style = BadgeStyle.Hot)
        }
        // Null hides the badge and its spacer; zero still shows a badge.
        if (discountPercent != null) {
            Spacer(Modifier.height(6.dp))
            Badge("Выгода −$discountPercent%", style = BadgeStyle.Save)
        }
        // Takes the height left inside the 112 dp minimum, so the price and per-month line sit at
        // the card's bottom whether or not the discount badge appears.
        Spacer(Modifier.weight(1f))
        Text(price, color = textPrimary, fontSize = 23.sp, fontWeight = FontWeight.Black, fontFamily = turraFont)
        Text("$perMonth / мес", color = textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = turraFont)
    }
}
