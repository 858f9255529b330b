/*
 * Shows the server picker: a title row with a ping refresh button, a search field, and a list that
 * starts with a Smart-connection entry followed by servers filtered by the query and ordered
 * favorites-first. All lasting state lives in AppRepository; the screen collects its server list,
 * selection, mode, ping map and pinging flag, and sends user actions back through useSmart,
 * selectServer, toggleFavorite and refreshPings. The only local state is the search text and a
 * counter that forces the sorted list to be rebuilt after a favorite toggle. Each server row draws
 * a latency indicator that maps its ping to bars and a color.
 */
package net.drabevik.turravpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import net.drabevik.turravpn.core.model.ConnectionMode
import net.drabevik.turravpn.core.model.Server
import net.drabevik.turravpn.state.AppRepository
import net.drabevik.turravpn.ui.theme.accent
import net.drabevik.turravpn.ui.theme.accentGradient
import net.drabevik.turravpn.ui.theme.accentLight
import net.drabevik.turravpn.ui.theme.bgGradient
import net.drabevik.turravpn.ui.theme.border
import net.drabevik.turravpn.ui.theme.selectedFill
import net.drabevik.turravpn.ui.theme.danger
import net.drabevik.turravpn.ui.theme.success
import net.drabevik.turravpn.ui.theme.surface
import net.drabevik.turravpn.ui.theme.surfaceAlt
import net.drabevik.turravpn.ui.theme.textMuted
import net.drabevik.turravpn.ui.theme.textPrimary
import net.drabevik.turravpn.ui.theme.warning

@Composable
fun ServersScreen(repo: AppRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so these
    // values stop updating while the screen is in the background.
    val servers by repo.servers.collectAsStateWithLifecycle()
    val selected by repo.selectedServer.collectAsStateWithLifecycle()
    val mode by repo.mode.collectAsStateWithLifecycle()
    val pings by repo.pings.collectAsStateWithLifecycle()
    val pinging by repo.pinging.collectAsStateWithLifecycle()
    // Plain remember keeps the query and counter only while this composable stays in composition;
    // they reset on configuration change.
    var query by remember { mutableStateOf("") }
    var favTick by remember { mutableIntStateOf(0) }

    // Keyed on servers only, so this runs on first composition and whenever the list changes. It
    // measures automatically only when there are servers and no ping results yet; once any pings
    // exist, a changed list is not re-measured until the refresh button is used.
    LaunchedEffect(servers) {
        if (servers.isNotEmpty() && pings.isEmpty()) repo.refreshPings()
    }

    // favTick is a key here only so that toggling a favorite recomputes this list; isFavorite is
    // read through repo, so removing favTick from the keys would leave the order stale until
    // servers or query change.
    val filtered = remember(servers, query, favTick) {
        // Trimming means a query of only spaces counts as empty and shows every server.
        val q = query.trim()
        val list = if (q.isEmpty()) servers else servers.filter {
            // A server with a null countryName can match only by cleanName.
            it.cleanName.contains(q, ignoreCase = true) ||
                it.countryName?.contains(q, ignoreCase = true) == true
        }
        // favorites first (stable)
        list.sortedWith { a, b ->
            val fa = repo.isFavorite(a.tag); val fb = repo.isFavorite(b.tag)
            // false sorts before true, so comparing fb to fa puts favorites first. For example,
            // with a favorite and b not, compareValues(false, true) is negative and a comes first.
            // sortedWith is stable, so servers keep their original relative order within each
            // group.
            compareValues(fb, fa)
        }
    }

    Column(
        Modifier.fillMaxSize().background(bgGradient).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(28.dp))
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // The weight pushes the refresh button to the right edge.
            Text("Серверы", color = textPrimary, fontSize = 27.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            Box(
                Modifier.clip(RoundedCornerShape(10.dp))
                    .background(surfaceAlt)
                    .border(1.dp, border, RoundedCornerShape(10.dp))
                    .clickable(enabled = !pinging) { scope.launch { repo.refreshPings() } }
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) { Text(if (pinging) "Пинг…" else "↻ Обновить пинг", color = accentLight, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
        }
        Spacer(Modifier.height(14.dp))

        // Search
        Row(
            Modifier.fillMaxWidth()
                .height(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(surfaceAlt)
                .border(1.dp, border, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("🔍", color = textMuted, fontSize = 13.sp)
            Spacer(Modifier.width(9.dp))
            BasicTextField(
                value = query, onValueChange = { query = it },
                textStyle = TextStyle(color = textPrimary, fontSize = 14.sp),
                singleLine = true, cursorBrush = SolidColor(accentLight),
                modifier = Modifier.weight(1f),
                decorationBox = { inner ->
                    if (query.isEmpty()) Text("Поиск сервера…", color = textMuted, fontSize = 14.sp)
                    inner()
                }
            )
        }
        Spacer(Modifier.height(12.dp))

        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 12.dp)) {
            item {
                // The subtitle counts every server in the repository, not the filtered ones, so it
                // does not change as the user searches.
                SmartRow(
                    title = "Умное подключение",
                    subtitle = "Self-DPI автовыбор · ${repo.servers.value.size} серверов",
                    selected = mode == ConnectionMode.Smart,
                    onClick = {
                        repo.useSmart()
                    }
                )
            }
            // LazyColumn keys must be unique, so two servers with the same tag in one filtered
            // list would fail. Keying by tag keeps each row's state with its server when the order
            // changes.
            items(filtered.size, key = { filtered[it].tag }) { idx ->
                val s = filtered[idx]
                // A server row is highlighted only in Manual mode. In Smart mode the stored
                // selectedServer is kept but no server row shows it, so only one row in the list
                // is ever highlighted.
                ServerRow(
                    server = s,
                    ping = pings[s.tag],             // may be null => still measuring
                    selected = mode == ConnectionMode.Manual && selected?.tag == s.tag,
                    favorite = repo.isFavorite(s.tag),
                    onClick = {
                        repo.selectServer(s, ConnectionMode.Manual)
                    },
                    // bumping the counter re-sorts the list after a favorite change
                    onStarClick = { repo.toggleFavorite(s.tag); favTick++ }
                )
            }
        }
    }
}

/**
 * Draws the fixed Smart-connection entry with the same card shape, border and selected styling as
 * ServerRow, but with a gradient icon tile instead of a flag. Its checkmark appears only when
 * selected.
 */
@Composable
internal fun SmartRow(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(if (selected) selectedFill else surface)
            .border(1.5.dp, if (selected) accent else border, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(42.dp).clip(RoundedCornerShape(11.dp)).background(accentGradient),
            contentAlignment = Alignment.Center) { Text("⚡", fontSize = 20.sp) }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = textMuted, fontSize = 11.sp)
        }
        if (selected) Text("✓", color = success, fontSize = 18.sp)
    }
}

/**
 * Draws one server as a clickable card showing flag, name, optional country, ping indicator and a
 * favorite star. The star has its own clickable, which takes the tap, so tapping the star toggles
 * the favorite without also selecting the server through the row's onClick.
 */
@Composable
internal fun ServerRow(
    server: Server,
    ping: Int?,                 // null = still measuring
    selected: Boolean,
    favorite: Boolean,
    onClick: () -> Unit,
    onStarClick: () -> Unit
) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(if (selected) selectedFill else surface)
            .border(1.5.dp, if (selected) accent else border, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(42.dp).clip(RoundedCornerShape(11.dp)).background(surfaceAlt),
            contentAlignment = Alignment.Center) { Text(server.flag, fontSize = 20.sp) }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // maxLines = 1 keeps long names from pushing the ping indicator and star off the row.
            Text(server.cleanName, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1)
            // A country line is shown only when countryName is non-null and not blank, so the row
            // has no empty second line.
            server.countryName?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = textMuted, fontSize = 11.sp)
            }
        }
        PingIndicator(ping)
        // Favorite star
        Text(
            if (favorite) "★" else "☆",
            color = warning, fontSize = 18.sp,
            modifier = Modifier.clickable(onClick = onStarClick).padding(horizontal = 8.dp)
        )
        if (selected) Text("✓", color = success, fontSize = 18.sp)
    }
}

/**
 * Turns a latency in milliseconds into zero to four filled bars, a color and a text label.
 */
@Composable
private fun PingIndicator(ping: Int?) {
    // bar count + color by latency; null = measuring (neutral, no "—")
    val bars = when {
        // A negative ping draws no bars and shows a dash, while null shows an ellipsis; both use
        // the muted color.
        ping == null || ping < 0 -> 0
        ping < 100 -> 4
        // The ranges are half-open: 100 to 179 gives 3 bars, 180 to 299 gives 2, and 300 or more
        // gives 1. For example, 150 gives 3 bars in the success color and 250 gives 2 in warning.
        ping < 180 -> 3
        ping < 300 -> 2
        else -> 1
    }
    val col = when {
        // Three and four bars share the success color; only the bar count tells 99 ms apart from
        // 150 ms.
        bars >= 3 -> success
        bars == 2 -> warning
        bars == 1 -> danger
        else -> textMuted
    }
    Column(horizontalAlignment = Alignment.End) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            for (i in 1..4) {
                // Bar heights are 4 + i * 3, so 7, 10, 13 and 16 dp. Bottom alignment makes them
                // rise like a signal meter. Bars past the count are drawn in the border color, so
                // all four always take up the same space.
                Box(Modifier.width(4.dp).height((4 + i * 3).dp)
                    .clip(RoundedCornerShape(1.dp))
                    .background(if (i <= bars) col else border))
            }
        }
        // The label uses the same color as the bars.
        Text(
            when { ping == null -> "…"; ping < 0 -> "—"; else -> "$ping мс" },
            color = col, fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp)
        )
    }
}
