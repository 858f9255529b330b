/*
 * Gives each capitalised theme token a second, lower-camel top-level name. Each alias is read once
 * from its token when the file is initialised, so a value change belongs in the capitalised
 * declaration, and a new token needs its own line here.
 */
package net.drabevik.turravpn.ui.theme

// The same tokens as Theme.kt under the lower-camel names most screens import.
val accent = Accent
val accentBlue = AccentBlue
val accentDeep = AccentDeep
val accentIce = AccentIce
val accentLight = AccentLight
val accentGradient = AccentGradient
val bg = Bg
val bgGradient = BgGradient
val border = Border
val danger = Danger
val glassFill = GlassFill
val glassFillTint = GlassFillTint
val glassStroke = GlassStroke
val glassStrokeTint = GlassStrokeTint
val onPrimary = OnPrimary
val selectedFill = SelectedFill
val success = Success
val surface = Surface
val surfaceAlt = SurfaceAlt
val textFaint = TextFaint
val textMuted = TextMuted
val textPrimary = TextPrimary
val turraFont = TurraFont
val warning = Warning
