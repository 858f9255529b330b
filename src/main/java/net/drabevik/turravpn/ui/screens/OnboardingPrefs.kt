/*
 * Keeps a one-time onboarding flag in the private "turra_ui" preferences. isDone returns false
 * until markDone stores true, which apply writes asynchronously.
 */
package net.drabevik.turravpn.ui.screens

import android.content.Context

/** One-shot флаг «онбординг уже показан». Хранится в SharedPreferences. */
object OnboardingPrefs {
    private const val PREFS = "turra_ui"
    private const val KEY = "onboarding_done"

    fun isDone(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun markDone(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, true).apply()
    }
}
