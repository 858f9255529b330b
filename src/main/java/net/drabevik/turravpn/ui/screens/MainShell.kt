/*
 * Chooses one of two navigation layouts depending on isTelevision(). On TV, a side rail with one
 * item per Tab entry sets selectedTab, and a content Box beside it swaps between the home,
 * subscription and settings screens. On other devices HomeScreen stays mounted, and a nullable
 * string key opens subscription or settings in a modal bottom sheet over it. Every screen receives
 * the same repo. The back key returns to Home whenever selectedTab is not Home.
 */
package net.drabevik.turravpn.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.drabevik.turravpn.state.AppRepository
import net.drabevik.turravpn.ui.components.TurraLogo
import net.drabevik.turravpn.ui.theme.accent
import net.drabevik.turravpn.ui.theme.border
import net.drabevik.turravpn.ui.theme.surface
import net.drabevik.turravpn.ui.theme.surfaceAlt
import net.drabevik.turravpn.ui.theme.textMuted
import net.drabevik.turravpn.ui.theme.textPrimary
import net.drabevik.turravpn.ui.util.isTelevision
import net.drabevik.turravpn.ui.util.tvClickable

/**
 * Root navigation shell.
 *
 * On TV a left rail switches between tabs. Elsewhere the home screen stays in
 * place and subscription/settings open in a bottom sheet.
 */
@Composable
fun MainShell(repo: AppRepository) {
    // Uses remember rather than rememberSaveable, so the selected tab goes back to Home when the
    // activity is recreated. The phone-side sheet key below survives recreation.
    var selectedTab by remember { mutableStateOf(Tab.Home) }
    val tv = isTelevision()

    // The handler is enabled only off Home, so on Home the back press passes to the next handler.
    // On the non-TV path nothing changes selectedTab, so the handler stays disabled and
    // ModalBottomSheet handles closing the sheet.
    BackHandler(enabled = selectedTab != Tab.Home) {
        selectedTab = Tab.Home
    }

    if (tv) {
        // focusGroup on the outer row, the rail and the content area makes D-pad focus favour
        // items inside each group before it moves to items outside.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .focusGroup(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier
                    .width(200.dp)
                    .fillMaxHeight()
                    .background(surface)
                    .border(1.dp, border)
                    .focusGroup()
                    .padding(horizontal = 10.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    modifier = Modifier.padding(8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TurraLogo(modifier = Modifier.clip(RoundedCornerShape(9.dp)), size = 32.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "TurraProxy",
                        color = textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Tabs appear in Tab declaration order. Clicking an item sets selectedTab, which
                // recomposes the rail highlight and the when block below.
                Tab.entries.forEach { tab ->
                    TvNavItem(
                        tab = tab,
                        selected = selectedTab == tab,
                        onClick = { selectedTab = tab },
                    )
                }
            }
            // weight(1f) gives the content area all the width left after the 200dp rail.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .focusGroup(),
            ) {
                when (selectedTab) {
                    // Home's subscription callback changes the rail selection too, so the
                    // highlighted item matches the screen shown.
                    Tab.Home -> HomeScreen(repo = repo, onOpenSubscription = { selectedTab = Tab.Subscription })
                    Tab.Subscription -> SubscriptionScreen(repo = repo)
                    Tab.Settings -> SettingsScreen(repo = repo)
                }
            }
        }
    } else {
        // null means no sheet is open. "subscription" and "settings" are the keys set by the
        // callbacks below.
        var sheet by rememberSaveable { mutableStateOf<String?>(null) }
        Box(Modifier.fillMaxSize()) {
            HomeScreen(
                repo = repo,
                onOpenSubscription = { sheet = "subscription" },
                onOpenSettings = { sheet = "settings" },
            )
        }
        // Any key other than "subscription" shows settings. From settings, onManageSubscription
        // swaps the key, so the open sheet shows subscription without being dismissed first.
        sheet?.let { current ->
            GlassSheet(onDismissRequest = { sheet = null }) {
                when (current) {
                    "subscription" -> SubscriptionScreen(repo = repo)
                    else -> SettingsScreen(repo = repo, onManageSubscription = { sheet = "subscription" })
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GlassSheet(onDismissRequest: () -> Unit, content: @Composable () -> Unit) {
    // skipPartiallyExpanded = true opens the sheet straight to full expansion, with no half-height
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
        containerColor = Color(0xF20A1430),
        scrimColor = Color(0x99000410),
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // The content fills the sheet's width and 92% of the maximum height the sheet offers.
        Box(Modifier.fillMaxWidth().fillMaxHeight(0.92f)) {
            content()
        }
    }
}

/**
 * A rail row for one tab. selected switches the fill to surfaceAlt, the icon tint to accent, and
 * the label to textPrimary in SemiBold. When not selected, the fill is transparent and the icon
 * and label use textMuted.
 */
@Composable
private fun TvNavItem(
    tab: Tab,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // The background is applied before tvClickable, and padding last. This way the fill and the
    // clickable area both cover the whole padded row, and both use the same 12dp shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (selected) surfaceAlt else Color.Transparent,
                shape = shape,
            )
            .tvClickable(shape = shape, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // tab.title serves as both the icon's content description and the visible label.
        Icon(
            tab.icon,
            tab.title,
            tint = if (selected) accent else textMuted,
            modifier = Modifier.size(26.dp),
        )
        Spacer(Modifier.width(12.dp))
        Text(
            tab.title,
            color = if (selected) textPrimary else textMuted,
            fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
