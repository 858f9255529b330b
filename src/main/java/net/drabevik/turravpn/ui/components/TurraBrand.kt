package net.drabevik.turravpn.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.drabevik.turravpn.R

/**
 * The app logo, drawn from the `logo_t` drawable and scaled to [size] with [ContentScale.Fit].
 */
@Composable
fun TurraLogo(modifier: Modifier = Modifier, size: Dp = 48.dp) {
  // Fit keeps the aspect ratio inside the square box, so the default 48.dp box draws a 2:1 image
  // at 48×24 dp. The description is a literal, not a string resource, so it does not change with
  // locale.
  Image(
    painter = painterResource(R.drawable.logo_t),
    contentDescription = "AcmeGuard",
    modifier = modifier.size(size),
    contentScale = ContentScale.Fit,
  )
}
