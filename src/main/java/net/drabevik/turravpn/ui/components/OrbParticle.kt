/*
 * Each particle fixes its start angle, radius, speed, size and phase from a seeded Random, so
 * equal seeds give identical particles. `position` returns an offset from the orb centre, scaled
 * by half.
 */
package net.drabevik.turravpn.ui.components

import androidx.compose.ui.geometry.Offset
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/** A particle orbiting the connect orb with its own seeded angle, radius, speed and phase. */
class OrbParticle(seed: Int) {
    private val rnd = Random(seed)
    /**
     * 6.283 is about 2π, so the start angle spans the whole circle.
     */
    val angle0 = rnd.nextFloat() * 6.283f
    val radius = 0.62f + rnd.nextFloat() * 0.5f
    val speed = 0.15f + rnd.nextFloat() * 0.35f
    val size = 1.0f + rnd.nextFloat() * 2.2f
    val phase = rnd.nextFloat()

    fun position(t: Float, connecting: Boolean, half: Float): Offset {
        return if (connecting) {
            // While connecting, `travel` repeats from 0 to 1. With radius 0.8, r falls from
            // 1.25·half to 0.45·half, then jumps back.
            val travel = (speed * t * 1.6f + phase) % 1f
            val r = half * (0.45f + (1f - travel) * radius)
            val a = angle0 + t * 0.4f
            Offset(cos(a) * r, sin(a) * r)
        } else {
            val a = angle0 + t * speed
            // While idle, the radius breathes by ±4% around half·radius.
            val r = half * radius * (1f + 0.04f * sin(t * 2f + phase * 6f))
            Offset(cos(a) * r, sin(a) * r)
        }
    }
}
