/*
 * Builds the app's frosted-glass look and a handful of small Compose pieces on top of it. The
 * glass modifier clips, fills and outlines any shape, and GlassCard, StatusPill and GlassIconBox
 * all reuse it. AuroraBackground reads VpnManager.state, eases its colours and intensity toward
 * the current state, and paints drifting blobs and stars from infinite animations inside a single
 * drawBehind pass. Mascot and StatusPill each keep their own infinite transition. When their flag
 * is off, the transition still runs but has equal start and end values, so nothing visibly moves.
 */
package net.drabevik.turravpn.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.random.Random
import net.drabevik.turravpn.core.model.VpnState
import net.drabevik.turravpn.ui.theme.accent
import net.drabevik.turravpn.ui.theme.accentBlue
import net.drabevik.turravpn.ui.theme.bg
import net.drabevik.turravpn.ui.theme.glassFill
import net.drabevik.turravpn.ui.theme.glassFillTint
import net.drabevik.turravpn.ui.theme.glassStroke
import net.drabevik.turravpn.ui.theme.glassStrokeTint
import net.drabevik.turravpn.ui.theme.success
import net.drabevik.turravpn.ui.theme.textPrimary
import net.drabevik.turravpn.ui.theme.turraFont
import net.drabevik.turravpn.vpn.VpnManager

/** Componentes de cristal y fondo aurora animado. */

/** "Cristal esmerilado": relleno translúcido y borde fino de luz. */
fun Modifier.glass(shape: Shape = RoundedCornerShape(24.dp), tint: Boolean = false): Modifier =
    this
        .clip(shape)
        .background(if (tint) glassFillTint else glassFill, shape)
        .border(1.dp, if (tint) glassStrokeTint else glassStroke, shape)

@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(24.dp),
    tint: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The glass modifier is chained after the caller's modifier, so any padding the caller passes
    // ends up outside the clipped glass; inner spacing has to come from the content.
    Column(modifier.glass(shape, tint), content = content)
}

/**
 * Fondo de manchas animadas (aurora) con variantes por estado: azul en reposo, celeste al conectar,
 * rojo en error; las manchas son más intensas con el VPN conectado.
 */
@Composable
fun AuroraBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Only Connected and Error are told apart below; every other state falls through to the idle
    // colours.
    val state by VpnManager.state.collectAsStateWithLifecycle()
    val connected = state == VpnState.Connected
    val error = state == VpnState.Error
    // A state change eases the colour over 900 ms rather than swapping it; b3 never changes
    // colour.
    val b1 by animateColorAsState(
        Color(when { connected -> 0xFF1E9BFFL; error -> 0xFFFF3D6BL; else -> 0xFF0A4DFFL }),
        animationSpec = tween(900), label = "aurora1",
    )
    val b2 by animateColorAsState(
        Color(when { connected -> 0xFF3FD4FFL; error -> 0xFF6B2CFFL; else -> 0xFF00B7FFL }),
        animationSpec = tween(900), label = "aurora2",
    )
    val b3 = Color(0xFF2A3CFF)
    // This factor scales every blob's alpha; for example, blob 1 is at 0.42 when connected and
    // 0.42 × 0.7 = 0.294 otherwise.
    val strength by animateFloatAsState(if (connected) 1f else 0.7f, tween(900), label = "auroraStrength")
    val t = rememberInfiniteTransition(label = "aurora")
    // The three drift phases have different periods (14, 17 and 19 s, each reversing), so the
    // blobs rarely line up in the same pattern.
    val d1 by t.animateFloat(0f, 1f, infiniteRepeatable(tween(14000, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "p1")
    val d2 by t.animateFloat(0f, 1f, infiniteRepeatable(tween(17000, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "p2")
    val d3 by t.animateFloat(0f, 1f, infiniteRepeatable(tween(19000, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "p3")
    val twinkle by t.animateFloat(0.3f, 0.75f, infiniteRepeatable(tween(6000, easing = LinearEasing), RepeatMode.Reverse), label = "tw")
    // Each star is a normalized position plus a size factor in [0.6, 1.6). Because of remember,
    // the stars stay put across recompositions but get new random values when the background
    // re-enters composition.
    val stars = remember { List(36) { Offset(Random.nextFloat(), Random.nextFloat()) to (Random.nextFloat() + 0.6f) } }

    Box(
        modifier
            .fillMaxSize()
            // Base oscura con una pizca de azul noche arriba.
            .background(Brush.verticalGradient(listOf(Color(0xFF071430), bg, bg)))
            .drawBehind {
                // The circle's gradient runs from the full alpha at the centre to 35 % of it and
                // then to transparent exactly at radius r, so each blob has no hard edge.
                fun blob(color: Color, cx: Float, cy: Float, r: Float, alpha: Float) {
                    drawCircle(
                        brush = Brush.radialGradient(
                            listOf(color.copy(alpha = alpha), color.copy(alpha = alpha * 0.35f), Color.Transparent),
                            Offset(cx, cy), r,
                        ),
                        radius = r, center = Offset(cx, cy),
                    )
                }
                // Centres follow both width and height, but radii follow width only, so the blobs
                // keep their size relative to the screen width on tall screens.
                val w = size.width; val h = size.height
                // At d1 = 0 the centre is (0.05w, 0.18h); at d1 = 1 it is (0.30w, 0.32h). The
                // radius is 0.85w, so this blob covers most of the upper screen.
                blob(b1, w * (0.05f + d1 * 0.25f), h * (0.18f + d1 * 0.14f), w * 0.85f, 0.42f * strength)
                // This blob starts centred on the right edge (x = w) and drifts left to 0.78w
                // while rising from 0.48h to 0.40h.
                blob(b2, w * (1f - d2 * 0.22f), h * (0.48f - d2 * 0.1f), w * 0.75f, 0.3f * strength)
                // This centre sits just below the bottom edge (1.02h to 0.94h), so only the upper
                // part of the blob shows.
                blob(b3, w * (0.2f + d3 * 0.3f), h * (1.02f - d3 * 0.08f), w * 0.7f, 0.24f * strength)
                // Polvo de estrellas estático y suave parpadeo.
                stars.forEach { (p, s) ->
                    drawCircle(
                        Color(0xFFBFE6FF).copy(alpha = twinkle * (s - 0.5f)),
                        radius = 1.3f * s, center = Offset(p.x * w, p.y * h),
                    )
                }
            },
    ) { content() }
}

/** Imagen de la mascota con halo detrás y flotación vertical opcional. */
@Composable
fun Mascot(
    @DrawableRes res: Int,
    size: Dp,
    modifier: Modifier = Modifier,
    bobbing: Boolean = true,
) {
    val t = rememberInfiniteTransition(label = "mascot")
    // The negative target lifts the image up to 10 dp. With bobbing off, start and end are both 0.
    val dy by t.animateFloat(0f, if (bobbing) -10f else 0f, infiniteRepeatable(tween(2500, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "dy")
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        // Halo azul suave detrás.
        Box(
            Modifier.size(size * 0.75f).drawBehind {
                // With no radius given, the circle fills the halo box: half the min dimension of a
                // box 75 % of the mascot's size.
                drawCircle(Brush.radialGradient(listOf(accentBlue.copy(alpha = 0.35f), Color.Transparent)))
            },
        )
        // The offset is applied in graphicsLayer, so the image moves when drawn without changing
        // layout; dy is converted from dp to pixels there.
        Image(
            painter = painterResource(res),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer { translationY = dy.dp.toPx() },
            contentScale = ContentScale.Fit,
        )
    }
}

/** Píldora de estado con punto que parpadea si fastPulse está activo. */
@Composable
fun StatusPill(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    fastPulse: Boolean = false,
) {
    val t = rememberInfiniteTransition(label = "pill")
    // With fastPulse, the dot's alpha swings between 1 and 0.35 every 900 ms; otherwise it stays
    // at 1.
    val a by t.animateFloat(
        1f, if (fastPulse) 0.35f else 1f,
        infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "blink",
    )
    Row(
        modifier
            .glass(RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(8.dp)
                .graphicsLayer { alpha = a }
                .drawBehind {
                    // The radius is the full minDimension, twice the inner dot's default radius,
                    // so this soft ring spreads past the 8 dp box.
                    drawCircle(color.copy(alpha = 0.45f), radius = size.minDimension)
                    drawCircle(color)
                },
        )
        Spacer(Modifier.width(7.dp))
        Text(text, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = turraFont)
    }
}


/** Etiqueta en píldora con el texto en mayúsculas. */
@Composable
fun Badge(
    text: String,
    modifier: Modifier = Modifier,
    style: BadgeStyle = BadgeStyle.Brand,
) {
    // This local bg shadows the theme bg import. The Save style lists the same colour twice, which
    // gives a flat translucent fill.
    val (bg, fg) = when (style) {
        BadgeStyle.Brand -> Brush.horizontalGradient(listOf(accent, accentBlue)) to Color(0xFF021228)
        BadgeStyle.Hot -> Brush.horizontalGradient(listOf(Color(0xFFFFC34D), Color(0xFFFF8A3D))) to Color(0xFF2A1400)
        BadgeStyle.Save -> Brush.horizontalGradient(listOf(success.copy(alpha = 0.18f), success.copy(alpha = 0.18f))) to success
    }
    Text(
        text.uppercase(),
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = fg,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = turraFont,
        letterSpacing = 0.4.sp,
    )
}

/** Caja de icono translúcida y circular. */
@Composable
fun GlassIconBox(
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    // The size is set before the glass, so the circular clip and border match the requested size
    // exactly.
    Box(
        modifier
            .size(size)
            .glass(CircleShape),
        contentAlignment = Alignment.Center,
        content = content,
    )
}
