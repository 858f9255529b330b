package net.drabevik.turravpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.drabevik.turravpn.core.cabinet.BotPricing
import net.drabevik.turravpn.core.cabinet.TariffPeriod
import net.drabevik.turravpn.state.GuestCheckoutRepository
import net.drabevik.turravpn.ui.theme.accent
import net.drabevik.turravpn.ui.theme.accentLight
import net.drabevik.turravpn.ui.theme.border
import net.drabevik.turravpn.ui.theme.color1C1530
import net.drabevik.turravpn.ui.theme.surface
import net.drabevik.turravpn.ui.theme.textMuted
import net.drabevik.turravpn.ui.theme.textPrimary
import net.drabevik.turravpn.ui.theme.turraFont

// Selectable choice rows: a tariff period (with its per-month price) and a device option.
@Composable private fun PeriodChoiceRow(period: TariffPeriod, selected: Boolean, onClick: () -> Unit) { val shape = RoundedCornerShape(12.dp); Row(Modifier.fillMaxWidth().heightIn(min = 66.dp).clip(shape).background(if (selected) color1C1530 else surface).border(1.dp, if (selected) accent else border, shape).clickable(onClick = onClick).padding(horizontal = 15.dp, vertical = 13.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { RadioDot(selected); Spacer(Modifier.width(12.dp)); Column(Modifier.weight(1f)) { Text(BotPricing.periodTitleRu(period.days), color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = turraFont); Text("${GuestCheckoutRepository.formatRub(Math.round(period.priceKopeks.toDouble() / BotPricing.monthsFromDays(period.days)).toInt())} / мес", color = textMuted, fontSize = 11.sp, fontFamily = turraFont) }; Text(period.priceLabel ?: GuestCheckoutRepository.formatRub(period.priceKopeks), color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = turraFont) }; Spacer(Modifier.height(9.dp) ) }
/**
 * Device option row, styled like the period row but shorter (min 56 dp) and without a trailing
 * spacer, so the caller must space consecutive rows itself. Selection shows three ways: the radio
 * dot, a " ✅" appended to the title, and the price switching from muted to accent colour. When
 * priceLabel is null, no price text is drawn at all, and the weighted title takes the full
 * remaining width. The clip runs before background and clickable, so both the fill and the touch
 * ripple follow the rounded 12 dp shape.
 */
@Composable private fun DeviceChoiceRow(title: String, priceLabel: String?, selected: Boolean, onClick: () -> Unit) { val shape = RoundedCornerShape(12.dp); Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).clip(shape).background(if (selected) color1C1530 else surface).border(1.dp, if (selected) accent else border, shape).clickable(onClick = onClick).padding(horizontal = 15.dp, vertical = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { RadioDot(selected); Spacer(Modifier.width(12.dp)); Text(title + if (selected) " ✅" else "", Modifier.weight(1f), color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = turraFont); if (priceLabel != null) Text(priceLabel, color = if (selected) accentLight else textMuted, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = turraFont) } }
