/*
 * Shows a three-slide onboarding pager and calls onDone when the user skips it or presses the
 * button on the last slide. The saved page index is the only navigation state. Horizontal swipes,
 * the skip link and the primary button all change that index. A Crossfade uses the index to pick
 * the slide text and one of three illustration composables. Those illustrations bob their chips
 * and tiles using floatOffset, and the globe also draws a scrolling dot grid on a Canvas driven by
 * an infinite transition.
 */
package net.drabevik.turravpn.ui.screens

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sqrt
import net.drabevik.turravpn.R
import net.drabevik.turravpn.ui.components.Mascot
import net.drabevik.turravpn.ui.components.PrimaryButton
import net.drabevik.turravpn.ui.components.glass
import net.drabevik.turravpn.ui.theme.accent
import net.drabevik.turravpn.ui.theme.accentBlue
import net.drabevik.turravpn.ui.theme.accentDeep
import net.drabevik.turravpn.ui.theme.textMuted
import net.drabevik.turravpn.ui.theme.textPrimary
import net.drabevik.turravpn.ui.util.tvClickable

/**
 * Text for one slide; a title may hold an explicit newline to force its line break.
 */
private data class Slide(val title: String, val subtitle: String)

/**
 * The position in this list must match the `when` inside the Crossfade (0 shield, 1 globe,
 * anything else apps), so a fourth entry would reuse SlideApps.
 */
private val slides = listOf(
    Slide("Один тап — и вы\nпод защитой", "Шифруем трафик и скрываем IP"),
    Slide("Быстрые серверы\nпо всему миру", "Автовыбор найдёт лучший"),
    Slide("Российские сервисы\nработают как обычно", "Банки и маркетплейсы — напрямую"),
)

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    /**
     * rememberSaveable keeps the current slide across configuration changes; every navigation path
     * writes this one value.
     */
    var page by rememberSaveable { mutableIntStateOf(0) }
    /**
     * Drives both the button label and whether the button finishes onboarding or advances.
     */
    val last = page == slides.lastIndex

    Column(
        Modifier.fillMaxSize()
            .statusBarsPadding().navigationBarsPadding().padding(horizontal = 24.dp)
            .pointerInput(Unit) {
                // Total horizontal drag in pixels for the current gesture. It is reset on each
                // drag start so distances from earlier swipes never add up.
                var drag = 0f
                detectHorizontalDragGestures(
                    onDragStart = { drag = 0f },
                    onDragEnd = {
                        if (drag < -80f && page < slides.lastIndex) page++
                        if (drag > 80f && page > 0) page--
                    },
                    onHorizontalDrag = { _, dx -> drag += dx },
                )
            }
    ) {
        Row(
            Modifier.fillMaxWidth().height(56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Takes the free width so the skip link sits at the end of the row.
            Spacer(Modifier.weight(1f))
            // Skip finishes from any slide without stepping through the rest.
            Text(
                "Пропустить",
                color = textMuted, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .tvClickable(shape = RoundedCornerShape(10.dp)) { onDone() }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }

        // During the 450 ms fade the old and new pages are both composed, so the content reads its
        // own p rather than page to keep the outgoing slide unchanged.
        Crossfade(page, modifier = Modifier.weight(1f), animationSpec = tween(450), label = "onb") { p ->
            val s = slides[p]
            Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                // This weighted spacer and the one below share the free height equally, centring
                // the illustration above the fixed text block.
                Spacer(Modifier.weight(1f))
                when (p) {
                    0 -> SlideShield(); 1 -> SlideGlobe(); else -> SlideApps()
                }
                Spacer(Modifier.weight(1f))
                Spacer(Modifier.height(10.dp))
                Text(s.title, color = textPrimary, fontSize = 27.sp, fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center, lineHeight = 33.sp)
                Spacer(Modifier.height(11.dp))
                Text(s.subtitle, color = textMuted, fontSize = 15.sp,
                    textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(14.dp))
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(vertical = 22.dp),
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top,
        ) {
            // One indicator per slide. The active one animates to 26 dp wide and the rest shrink
            // back to 8 dp over 350 ms, each with its own animation label.
            slides.indices.forEach { i ->
                val active = i == page
                val w by animateDpAsState(if (active) 26.dp else 8.dp, tween(350), label = "dot$i")
                Box(
                    Modifier.padding(horizontal = 3.5.dp).size(width = w, height = 8.dp)
                        .clip(CircleShape)
                        .background(
                            if (active) Brush.horizontalGradient(listOf(accent, accentBlue))
                            else Brush.horizontalGradient(listOf(Color(0x33FFFFFF), Color(0x33FFFFFF)))
                        )
                )
            }
        }

        // Reads last, so the label switches to the finish text on the final slide.
        PrimaryButton(if (last) "Начать" else "Далее") {
            // Advancing needs no bounds check, because the last slide takes the onDone branch
            // instead.
            if (last) onDone() else page++
        }
        Spacer(Modifier.height(18.dp))
    }
}

/** Плавное покачивание элементов по вертикали; phase сдвигает фазу в долях цикла. */
@Composable
private fun floatOffset(durationMs: Int, phase: Float = 0f): Float {
    // Each call starts its own infinite transition, so t runs 0→1→0 over durationMs each way with
    // ease-in/out.
    val t by rememberInfiniteTransition(label = "float").animateFloat(
        0f, 1f, infiniteRepeatable(tween(durationMs, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "f")
    // The result lies in [-12, 0] dp, and negative moves up. Past 1, t + phase is mirrored back, so
    // the motion turns instead of jumping: t = 0.7, phase = 0.4 gives (2 - 1.1) * -12 = -10.8.
    val x = (t + phase) % 2f
    return (if (x > 1f) 2f - x else x) * -12f
}

@Composable
private fun Chip(text: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // A pill with the leading content (icon or flag) before bold label text. The start padding is
    // smaller, so the icon sits closer to the edge than the text does.
    Row(
        modifier = modifier
            .glass(shape = RoundedCornerShape(50))
            .padding(start = 8.dp, end = 14.dp, top = 7.dp, bottom = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
        Spacer(Modifier.width(7.dp))
        Text(text, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SlideShield() {
    // Different durations and phases keep the three chips from bobbing in step.
    val float1 = floatOffset(4200)
    val float2 = floatOffset(5100, 0.4f)
    val float3 = floatOffset(4700, 0.7f)
    Box(Modifier.size(320.dp), contentAlignment = Alignment.Center) {
        Mascot(R.drawable.cat_vpn_shield, 260.dp)
        // offset fixes the resting position, and graphicsLayer adds the bob as a draw-time
        // translation, converting the dp value to pixels, so the Box layout is not affected.
        Chip("AES-256", Modifier.align(Alignment.TopStart).offset(y = 30.dp)
            .graphicsLayer { translationY = float1.dp.toPx() }) { Icon(Icons.Rounded.Lock, null, tint = accent, modifier = Modifier.size(16.dp)) }
        Chip("IP скрыт", Modifier.align(Alignment.CenterEnd).offset(y = (-40).dp)
            .graphicsLayer { translationY = float2.dp.toPx() }) { Icon(Icons.Rounded.Shield, null, tint = accent, modifier = Modifier.size(16.dp)) }
        Chip("Reality", Modifier.align(Alignment.BottomStart).offset(y = (-30).dp)
            .graphicsLayer { translationY = float3.dp.toPx() }) { Icon(Icons.Rounded.Bolt, null, tint = accent, modifier = Modifier.size(16.dp)) }
    }
}

@Composable
private fun SlideGlobe() {
    // rot rises linearly from 0 to 1 every 22 s and then restarts, driving the horizontal scroll
    // of the dot grid.
    val rot by rememberInfiniteTransition(label = "globe").animateFloat(
        0f, 1f, infiniteRepeatable(tween(22000, easing = LinearEasing)), label = "spin")
    val f1 = floatOffset(4000, 0f)
    val f2 = floatOffset(4600, 0.25f)
    val f3 = floatOffset(5200, 0.5f)
    val f4 = floatOffset(5800, 0.75f)
    Box(Modifier.size(320.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(240.dp)) {
            // The radius fits the smaller canvas side, so the globe stays round.
            val r = size.minDimension / 2f
            // A soft radial glow fading to transparent, then a 1 dp outline at the same radius.
            drawCircle(Brush.radialGradient(listOf(accent.copy(0.35f), accentDeep.copy(0.12f), Color.Transparent)), r)
            drawCircle(accent.copy(0.35f), r, style = Stroke(1.dp.toPx()))
            // Сетка точек внутри круга, смещающаяся по горизонтали.
            val step = 12.dp.toPx()
            // Rows run from the top edge (-r) to the bottom in step increments, with coordinates
            // relative to the canvas centre.
            var y = -r
            while (y <= r) {
                // half is the half-width of the circle at height y. Clamping at zero guards
                // against a tiny negative value from float rounding near the poles.
                val half = sqrt((r * r - y * y).coerceAtLeast(0f))
                // The shift wraps within one step: rot = 0.025 gives 0.5·step, and the grid moves
                // 20 steps per 22 s cycle, which reads as a continuous drift because the pattern
                // repeats every step.
                var x = -half + ((rot * step * 20f) % step)
                while (x <= half) {
                    // Brightest at the centre (0.75) and dimmest at the rim (0.15); a dot at x²+y²
                    // = r²/2 gets 0.5·0.6+0.15 = 0.45.
                    val alpha = (1f - (x * x + y * y) / (r * r)) * 0.6f + 0.15f
                    // Dots have a 1.4 dp radius and are placed by adding the row offsets to the
                    // canvas centre.
                    drawCircle(Color(0xFF8CDCFF).copy(alpha = alpha), 1.4.dp.toPx(), Offset(center.x + x, center.y + y))
                    x += step
                }
                y += step
            }
        }
        // The latency labels are fixed text, each with a flag emoji as the chip's leading content.
        Chip("28 мс", Modifier.align(Alignment.TopStart).offset(y = 40.dp)
            .graphicsLayer { translationY = f1.dp.toPx() }) { Text("🇫🇮", fontSize = 18.sp) }
        Chip("34 мс", Modifier.align(Alignment.TopEnd).offset(y = 40.dp)
            .graphicsLayer { translationY = f2.dp.toPx() }) { Text("🇩🇪", fontSize = 18.sp) }
        Chip("41 мс", Modifier.align(Alignment.BottomStart).offset(y = (-40).dp)
            .graphicsLayer { translationY = f3.dp.toPx() }) { Text("🇳🇱", fontSize = 18.sp) }
        Chip("118 мс", Modifier.align(Alignment.BottomEnd).offset(y = (-40).dp)
            .graphicsLayer { translationY = f4.dp.toPx() }) { Text("🇺🇸", fontSize = 18.sp) }
    }
}

@Composable
private fun SlideApps() {
    // Phases 0, 0.3, 0.6 and 0.9 spread the four tiles across the bob cycle.
    val f1 = floatOffset(4200, 0f)
    val f2 = floatOffset(4700, 0.3f)
    val f3 = floatOffset(5200, 0.6f)
    val f4 = floatOffset(5700, 0.9f)
    Box(Modifier.size(320.dp), contentAlignment = Alignment.Center) {
        Mascot(R.drawable.cat_thumbs_up, 230.dp)
        // Brand-coloured tiles sit at the corners and the start edge around the mascot, each with
        // its own bob.
        AppTile("Сбер", Color(0xFF21A038), 60.dp, Modifier.align(Alignment.TopStart)
            .graphicsLayer { translationY = f1.dp.toPx() })
        AppTile("Ozon", Color(0xFF005BFF), 60.dp, Modifier.align(Alignment.TopEnd)
            .graphicsLayer { translationY = f2.dp.toPx() })
        AppTile("WB", Color(0xFFA73AFD), 60.dp, Modifier.align(Alignment.CenterStart)
            .graphicsLayer { translationY = f3.dp.toPx() })
        AppTile("VK", Color(0xFF0077FF), 60.dp, Modifier.align(Alignment.BottomEnd)
            .graphicsLayer { translationY = f4.dp.toPx() })
        // This chip is only offset, so it stays still while the tiles move.
        Chip("Напрямую", Modifier.align(Alignment.BottomStart).offset(y = (-20).dp)) {
            Icon(Icons.Rounded.RocketLaunch, null, tint = accent, modifier = Modifier.size(15.dp))
        }
    }
}

/**
 * Square rounded tile whose shadow uses the tile colour for both ambient and spot light, so the
 * shadow looks like a coloured glow.
 */
@Composable
private fun AppTile(name: String, color: Color, size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.size(size)
            .shadow(14.dp, RoundedCornerShape(18.dp), ambientColor = color, spotColor = color)
            .clip(RoundedCornerShape(18.dp)).background(color),
        contentAlignment = Alignment.Center,
    ) { Text(name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
}
