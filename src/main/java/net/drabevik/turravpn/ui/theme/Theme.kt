/*
 * Builds the app's single dark Material 3 theme: a Nunito font family, flat color tokens, gradient
 * brushes made from those tokens, and a color scheme and typography that TurraVpnTheme hands to
 * MaterialTheme. Screens reach the scheme and type styles through MaterialTheme inside
 * TurraVpnTheme, and can also use the tokens and brushes directly by name. Kotlin initializes
 * top-level properties of one file in textual order, so every token must be declared above any
 * brush or scheme that reads it.
 */
package net.drabevik.turravpn.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import net.drabevik.turravpn.R

// Nunito, one font file per weight; Medium reuses regular, Black reuses extrabold.
val TurraFont = FontFamily(
    Font(R.font.nunito_regular, FontWeight.Normal),
    Font(R.font.nunito_regular, FontWeight.Medium),
    Font(R.font.nunito_semibold, FontWeight.SemiBold),
    Font(R.font.nunito_bold, FontWeight.Bold),
    Font(R.font.nunito_extrabold, FontWeight.ExtraBold),
    Font(R.font.nunito_extrabold, FontWeight.Black),
)

// -- background --
val Bg        = Color(0xFF02050C)
val Bg2       = Color(0xFF060C1A)
val Bg3       = Color(0x14FFFFFF)
/**
 * Surface and SurfaceAlt are translucent layers for composing over the background; SurfaceSolid is
 * the opaque color that the scheme's surface roles use.
 */
val Surface      = Color(0x17FFFFFF)
val SurfaceAlt   = Color(0x24FFFFFF)
val SurfaceSolid = Color(0xFF0C1630)
val SelectedFill = Color(0x331E9BFF)

// -- glass --
val Border       = Color(0x1FFFFFFF)
val BorderStrong = Color(0x33FFFFFF)

// -- accent --
val Accent      = Color(0xFF3FD4FF)
val AccentBlue  = Color(0xFF1E9BFF)
val AccentDeep  = Color(0xFF0A4DFF)
val AccentLight = Color(0xFF6CC9FF)
val AccentIce   = Color(0xFFB8ECFF)
val AccentGlow  = Color(0x663FD4FF)

val OnPrimary  = Color(0xFFFFFFFF)
val Success    = Color(0xFF3EE8A4)
val Warning    = Color(0xFFFFC34D)
val Danger     = Color(0xFFFF5D73)
val TextPrimary = Color(0xFFEEF6FF)
val TextMuted  = Color(0xFF8FA6C4)
val TextFaint  = Color(0xFF5E7290)

// -- brushes (built from the flat tokens above) --

val AccentGradient = Brush.linearGradient(
    colors = listOf(Accent, AccentBlue, AccentDeep),
)

val BgGradient = Brush.verticalGradient(
    colors = listOf(Color.Transparent, Color.Transparent),
)
/**
 * No center or radius is given, so the glow is centered in whatever area it paints, and its radius
 * follows that area's size.
 */
val ConnectGlow = Brush.radialGradient(
    colors = listOf(AccentGlow, Color.Transparent),
)

/**
 * With no start or end offsets, each linear brush here runs diagonally from the top-left to the
 * bottom-right corner of the painted area.
 */
val PanelGradient = Brush.linearGradient(
    colors = listOf(SurfaceAlt, Color(0x0AFFFFFF)),
)

/**
 * Three colors with no explicit stops are spaced evenly, at 0, 0.5 and 1 along the diagonal.
 */
val GlassFill = Brush.linearGradient(
    colors = listOf(Color(0x1FFFFFFF), Color(0x0AFFFFFF), Color(0x0F78BEFF)),
)

val GlassFillTint = Brush.linearGradient(
    colors = listOf(Color(0x4D1E9BFF), Color(0x1F0A4DFF)),
)

val GlassStroke = Brush.linearGradient(
    colors = listOf(Color(0x47FFFFFF), Color(0x0FFFFFFF), Color(0x2678C8FF)),
)

val GlassStrokeTint = Brush.linearGradient(
    colors = listOf(Color(0x99B4E6FF), Color(0x403FD4FF)),
)

/**
 * Roles not set here keep darkColorScheme's defaults. The scheme's onPrimary is a dark color, not
 * the white OnPrimary token, so the two give different results.
 */
private val TurraColors = darkColorScheme(
    primary          = Accent,
    onPrimary        = Color(0xFF021228),
    secondary        = AccentBlue,
    background       = Bg,
    onBackground     = TextPrimary,
    surface          = SurfaceSolid,
    onSurface        = TextPrimary,
    surfaceVariant   = Color(0xFF142242),
    error            = Danger,
    outline          = BorderStrong,
    surfaceContainer = SurfaceSolid,
    surfaceContainerHigh = Color(0xFF101C3A),
    surfaceContainerHighest = Color(0xFF142242),
)

/**
 * Styles without a color let Text take the surrounding content color instead. Type roles not
 * listed keep the Material defaults, which do not use TurraFont.
 */
private val TurraTypography = Typography(
    headlineLarge  = TextStyle(color = TextPrimary, fontWeight = FontWeight.ExtraBold, fontSize = 28.sp, fontFamily = TurraFont),
    headlineMedium = TextStyle(fontWeight = FontWeight.ExtraBold, fontSize = 26.sp, fontFamily = TurraFont),
    headlineSmall  = TextStyle(fontWeight = FontWeight.Bold, fontSize = 22.sp, fontFamily = TurraFont),
    titleLarge     = TextStyle(color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 20.sp, fontFamily = TurraFont),
    titleMedium    = TextStyle(color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp, fontFamily = TurraFont),
    titleSmall     = TextStyle(fontWeight = FontWeight.Bold, fontSize = 14.sp, fontFamily = TurraFont),
    bodyLarge      = TextStyle(color = TextPrimary, fontSize = 16.sp, fontFamily = TurraFont),
    bodyMedium     = TextStyle(color = TextPrimary, fontSize = 14.sp, fontFamily = TurraFont),
    bodySmall      = TextStyle(color = TextMuted, fontSize = 12.sp, fontFamily = TurraFont),
    labelLarge     = TextStyle(fontWeight = FontWeight.Bold, fontSize = 14.sp, fontFamily = TurraFont),
    labelMedium    = TextStyle(fontWeight = FontWeight.Bold, fontSize = 12.sp, fontFamily = TurraFont),
    labelSmall     = TextStyle(color = TextMuted, fontSize = 11.sp, fontFamily = TurraFont),
)

/**
 * There is no light or dynamic-color branch, so the UI stays dark whatever the system setting is.
 */
@Composable
fun TurraVpnTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = TurraColors,
        typography = TurraTypography,
        content = content,
    )
}
