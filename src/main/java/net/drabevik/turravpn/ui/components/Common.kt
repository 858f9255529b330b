/*
 * Three composable buttons share the same theme colours, font and `tvClickable` handling.
 * `PrimaryButton` is a filled gradient pill with a blue glow, and `SecondaryButton` is a `glass`
 * surface. `TextButtonAccent` is bare accent-coloured text. Both full-width buttons dim to 38%
 * alpha when disabled and pass `enabled` on to `tvClickable`. On a television they grow by 4 dp in
 * minimum height and 1 sp in text size.
 */
package net.drabevik.turravpn.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import net.drabevik.turravpn.ui.theme.accentBlue
import net.drabevik.turravpn.ui.theme.accentGradient
import net.drabevik.turravpn.ui.theme.accentLight
import net.drabevik.turravpn.ui.theme.onPrimary
import net.drabevik.turravpn.ui.theme.textPrimary
import net.drabevik.turravpn.ui.theme.turraFont
import net.drabevik.turravpn.ui.util.isTelevision
import net.drabevik.turravpn.ui.util.tvClickable

@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // On a TV the minimum height is 58 dp and the label 17 sp; elsewhere they are 54 dp and 16 sp.
    val tv = isTelevision()
    val shape = RoundedCornerShape(20.dp)
    // Order matters here: the shadow is drawn with clip = false before `clip`, so the accentBlue
    // glow spreads outside the 20 dp corners. The gradient and border come after `clip`, so they
    // stay inside the corners. Padding comes last, so it insets only the label and the clickable
    // area covers the whole box.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (tv) 58.dp else 54.dp)
            .alpha(if (enabled) 1f else 0.38f)
            .shadow(
                elevation = 18.dp,
                shape = shape,
                clip = false,
                ambientColor = accentBlue,
                spotColor = accentBlue
            )
            .clip(shape)
            .background(accentGradient)
            .border(
                1.dp,
                Brush.verticalGradient(listOf(Color(0x80FFFFFF), Color(0x1AFFFFFF))),
                shape
            )
            .tvClickable(enabled, shape, onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // The label uses onPrimary so it reads against accentGradient.
        Text(
            text = text,
            color = onPrimary,
            fontSize = if (tv) 17.sp else 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = turraFont
        )
    }
}

@Composable
fun SecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // These sizes sit one step below `PrimaryButton`: 56/52 dp height and 16/15 sp text for TV and
    // non-TV.
    val tv = isTelevision()
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (tv) 56.dp else 52.dp)
            .glass(shape)
            .alpha(if (enabled) 1f else 0.38f)
            .tvClickable(enabled, shape, onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textPrimary,
            fontSize = if (tv) 16.sp else 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = turraFont
        )
    }
}

@Composable
fun TextButtonAccent(text: String, onClick: () -> Unit) {
    // No `enabled` argument is passed, so the default of `tvClickable` applies, with an 8 dp
    // rounded shape. The size stays at 14 sp on every device.
    Text(
        text = text,
        color = accentLight,
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp,
        fontFamily = turraFont,
        modifier = Modifier.tvClickable(shape = RoundedCornerShape(8.dp), onClick = onClick)
    )
}
