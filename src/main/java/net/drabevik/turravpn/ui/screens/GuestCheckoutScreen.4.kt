package net.drabevik.turravpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.drabevik.turravpn.ui.components.glass
import net.drabevik.turravpn.ui.theme.Border
import net.drabevik.turravpn.ui.theme.TextFaint
import net.drabevik.turravpn.ui.theme.TextMuted
import net.drabevik.turravpn.ui.theme.TextPrimary
import net.drabevik.turravpn.ui.theme.TurraFont

// Labelled counter with minus and plus buttons, kept between min and max.
@Composable
private fun DevicesStepper(
    value: Int,
    min: Int,
    max: Int,
    label: String,
    onChange: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glass(RoundedCornerShape(22.dp))
            .padding(start = 14.dp, top = 12.dp, end = 10.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Устройства",
                color = TextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = TurraFont,
            )
            // A blank label is skipped so no empty line takes space.
            if (label.isNotBlank()) {
                Text(
                    label,
                    color = TextMuted,
                    fontSize = 12.sp,
                    fontFamily = TurraFont,
                )
            }
        }
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0x0FFFFFFF))
                .border(1.dp, Border, RoundedCornerShape(16.dp))
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each button is disabled at its bound, so onChange only steps within min..max. The
            // stepper never clamps, so the caller must store the new value and start it in range.
            StepperButton("−", enabled = value > min) { onChange(value - 1) }
            Text(
                value.toString(),
                modifier = Modifier.widthIn(min = 34.dp),
                color = TextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = TurraFont,
                textAlign = TextAlign.Center,
            )
            StepperButton("+", enabled = value < max) { onChange(value + 1) }
        }
    }
}

/**
 * Square 38dp step button. When disabled it ignores taps and dims both fill and label.
 */
@Composable
private fun StepperButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(38.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x17FFFFFF).copy(alpha = if (enabled) 0.09f else 0.03f))
            .clickable(enabled = enabled, onClick = onClick),
    ) {
        Text(
            label,
            color = if (enabled) TextPrimary else TextFaint,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
