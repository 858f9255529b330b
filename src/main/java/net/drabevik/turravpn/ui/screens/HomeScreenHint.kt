/*
 * Shows the repository's status hint as a warning-coloured line and clears the hint when the line
 * is tapped.
 */
package net.drabevik.turravpn.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.drabevik.turravpn.state.AppRepository
import net.drabevik.turravpn.ui.theme.warning

@Composable
internal fun HomeScreenHint(repo: AppRepository, statusHint: State<String?>) {
    // Null, empty and whitespace-only hints render nothing, so no blank clickable row appears.
    statusHint.value?.takeIf { it.isNotBlank() }?.let { hint ->
        Text(
            hint,
            color = warning, fontSize = 13.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp).clickable(onClick = remember(repo) {
                    {
                        // statusHint is read-only here, so clearing goes through the repository.
                        // The line goes away only once statusHint yields null or blank.
                        repo.clearStatusHint()
                    }
                })
        )
    }
}
