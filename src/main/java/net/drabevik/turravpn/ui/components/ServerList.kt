/*
 * Builds the Compose server picker. rememberServerListModel collects the repository flows and
 * SmartSession status, filters and sorts the servers, and bundles them with tap handlers into a
 * ServerListModel. serverListItems turns that model into LazyColumn items: the Auto row, an
 * optional favorites section and the full location list, with each row drawn inside
 * ServerRowFrame. ServerListSection connects the two, while ServerSearchField only reports the
 * typed text, which a caller must pass back as the query. Favorite flags live in the repository,
 * and a local counter forces re-sorting and redrawing after each toggle.
 */
package net.drabevik.turravpn.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import net.drabevik.turravpn.R
import net.drabevik.turravpn.core.model.ConnectionMode
import net.drabevik.turravpn.core.model.Server
import net.drabevik.turravpn.state.AppRepository
import net.drabevik.turravpn.ui.theme.Accent
import net.drabevik.turravpn.ui.theme.AccentDeep
import net.drabevik.turravpn.ui.theme.AccentLight
import net.drabevik.turravpn.ui.theme.Border
import net.drabevik.turravpn.ui.theme.Danger
import net.drabevik.turravpn.ui.theme.Success
import net.drabevik.turravpn.ui.theme.Surface
import net.drabevik.turravpn.ui.theme.SurfaceAlt
import net.drabevik.turravpn.ui.theme.TextFaint
import net.drabevik.turravpn.ui.theme.TextMuted
import net.drabevik.turravpn.ui.theme.TextPrimary
import net.drabevik.turravpn.ui.theme.Warning
import net.drabevik.turravpn.ui.util.isTelevision
import net.drabevik.turravpn.ui.util.tvClickable
import net.drabevik.turravpn.vpn.SmartSession
import net.drabevik.turravpn.vpn.TunnelController
import net.drabevik.turravpn.vpn.VpnManager

/**
 * Состояние списка серверов: фильтр по запросу, сортировка (избранное сверху,
 * платные в конце), пинги, подзаголовок «Автовыбора» и обработчики нажатий.
 */
@Composable
fun rememberServerListModel(
    repo: AppRepository,
    query: String = "",
    onLocked: () -> Unit = {},
): ServerListModel {
    // Captured once here so the click handlers below can pass a Context to the tunnel reapply
    // calls.
    val ctx = LocalContext.current
    // Tied to this composition, so the reapply coroutine launched by onSmart is cancelled if the
    // list leaves the screen.
    val scope = rememberCoroutineScope()

    // Each delegate recomposes on a new emission, and collectAsStateWithLifecycle stops collecting
    // while the lifecycle is below STARTED.
    val servers by repo.servers.collectAsStateWithLifecycle()
    val selectedServer by repo.selectedServer.collectAsStateWithLifecycle()
    val mode by repo.mode.collectAsStateWithLifecycle()
    val pings by repo.pings.collectAsStateWithLifecycle()
    val pinging by repo.pinging.collectAsStateWithLifecycle()
    val smart by SmartSession.status.collectAsStateWithLifecycle()
    // repo.isFavorite is a plain call rather than observed state, so this counter is the only
    // signal that a favorite changed; it is a key of the remembered sort and is read by
    // isFavoriteTag.
    var favVersion by remember { mutableIntStateOf(0) }

    // Есть доступные серверы, а пингов ещё нет — запускаем замер.
    LaunchedEffect(servers) {
        // Keyed on servers alone, so it runs on first composition and on each list change, reading
        // pings as they are at that moment; a list of only locked servers, or one that already has
        // pings, triggers no refresh.
        if (servers.any { !it.isLocked } && pings.isEmpty()) repo.refreshPings()
    }

    // Фильтр по запросу; избранное сверху, заблокированные в конце.
    val shown = remember(servers, query, favVersion) {
        // Trimming makes "  de " behave like "de", and a query of only spaces counts as no filter.
        val q = query.trim()
        val base = if (q.isEmpty()) servers else servers.filter { s -> matchesQuery(s, q) }
        // sortedWith is stable: favorites come first because true ranks higher under descending
        // order, then unlocked before locked because false sorts before true. Example: [A locked
        // fav, B, C fav] becomes [C, A, B].
        base.sortedWith(compareByDescending<Server> { sv -> repo.isFavorite(sv.tag) }
            .thenBy { it.isLocked })
    }
    val selectedTag = selectedServer?.tag
    // A new lambda is created on each composition and is stored in the model, so rows call it
    // during their own composition.
    val isFavoriteTag: (String) -> Boolean = { tag ->
        // чтение favVersion — чтобы смена избранного перерисовывала строки
        favVersion
        repo.isFavorite(tag)
    }

    // Recomputed on each recomposition from the latest SmartSession status.
    val subtitle = smartSubtitle(smart)

    // Ручной выбор и «Авто» сбрасывают прошлую ошибку подключения.
    val onSmart: () -> Unit = {
        VpnManager.clearError()
        repo.useSmart()
        scope.launch { reapplyTunnel(ctx, repo) }
    }
    // Locked servers never reach selectServer and only fire onLocked; reapplyIfRunning runs after
    // selectServer, so the repo it receives already holds the new manual choice.
    val onSelect: (Server) -> Unit = onSelect@{ s ->
        if (s.isLocked) {
            onLocked.invoke(); return@onSelect
        }
        VpnManager.clearError()
        repo.selectServer(s, ConnectionMode.Manual)
        TunnelController.reapplyIfRunning(ctx, repo)
    }
    // Ignores which server was tapped and only forwards to the caller's onLocked.
    val onLockedTap: (Server) -> Unit = { onLocked.invoke() }
    // Locked servers cannot be starred; after a toggle the counter bump re-sorts the list and
    // redraws the stars.
    val onFavorite: (Server) -> Unit = favorite@{ s ->
        if (s.isLocked) return@favorite
        repo.toggleFavorite(s.tag)
        favVersion++
    }

    // The favorites filter in serverListItems relies on this list already being filtered and
    // sorted.
    return ServerListModel(
        servers = shown,
        query = query,
        mode = mode,
        selectedTag = selectedTag,
        pings = pings,
        pinging = pinging,
        isFavorite = isFavoriteTag,
        smartSubtitle = subtitle,
        onSmart = onSmart,
        onSelect = onSelect,
        onLocked = onLockedTap,
        onFavorite = onFavorite,
    )
}

/**
 * Подзаголовок «Автовыбора»: «Сеть: работают M из N · лучший» — сколько узлов
 * отвечают и какой выбран. Без статуса — нейтральный текст.
 */
fun smartSubtitle(smart: SmartSession.Status?): String {
    // Cases are checked in order: no status, then not yet checked, then nothing alive, then the
    // full count.
    if (smart == null) return "Лучший сервер для вашей сети"
    // Before the check finishes, only the network label is shown.
    if (!smart.checked) return smart.network.label
    // Checked but zero nodes alive, so a search message is shown.
    if (smart.aliveCount == 0) return "${smart.network.label}: ищу рабочий сервер…"
    // No best node gives an empty suffix. Example: 3 of 5 alive with best named Frankfurt gives
    // "<label>: работают 3 из 5 · Frankfurt".
    val best = smart.best?.let { " · ${it.cleanName}" }.orEmpty()
    return "${smart.network.label}: работают ${smart.aliveCount} из ${smart.entries.size}$best"
}

/**
 * Элементы списка серверов (кнопка «Автовыбор» + разделы) как расширение
 * [LazyListScope]. [horizontalPadding] задаёт отступ от краёв.
 */
fun LazyListScope.serverListItems(
    m: ServerListModel,
    horizontalPadding: Dp = 0.dp,
) {
    // Fixed string keys keep item identity stable across recompositions, and the Auto row is
    // always the first item, even when the filter matches nothing.
    item("smart") {
        SmartServerRow(
            title = "Автовыбор",
            subtitle = m.smartSubtitle,
            active = m.mode == ConnectionMode.Smart,
            modifier = Modifier.padding(horizontal = horizontalPadding),
            onClick = m.onSmart,
        )
    }

    // The placeholder appears only when the filter leaves no servers; the Auto row above still
    // shows.
    if (m.servers.isEmpty()) item("empty") {
        EmptyServersState(Modifier.padding(horizontal = horizontalPadding))
    }

    // Раздел избранного — только когда в нём есть серверы.
    val favorites = m.servers.filter { !it.isLocked && m.isFavorite(it.tag) }
    // Locked servers are kept out even if the repo marks them favorite, and since the list is
    // already sorted, favorites keep their order.
    if (favorites.isNotEmpty()) {
        item("h_fav") {
            ServerSectionTitle("Избранное", Modifier.padding(horizontal = horizontalPadding))
        }
        // The "fav_" prefix keeps these keys apart from the "srv:" keys below, because the same
        // server also appears in the full list and LazyColumn keys must be unique.
        items(favorites, key = { "fav_${it.tag}" }) { s ->
            ServerListRow(
                server = s,
                ping = m.pings[s.tag],
                pinging = m.pinging,
                selected = m.mode == ConnectionMode.Manual && m.selectedTag == s.tag,
                favorite = true,
                modifier = Modifier.padding(horizontal = horizontalPadding),
                onSelect = { m.onSelect(s) },
                onFav = { m.onFavorite(s) },
            )
        }
    }

    // The count includes locked servers, because it is the size of the whole filtered list.
    if (m.servers.isNotEmpty()) item("h_all") {
        ServerSectionTitle(
            "Все локации · ${m.servers.size}",
            Modifier.padding(horizontal = horizontalPadding),
        )
    }
    // Every server is listed here, favorites included; a row is marked selected only in Manual
    // mode, and locked rows are never marked and send taps to onLocked.
    items(m.servers, key = { "srv:${it.tag}" }) { s ->
        ServerListRow(
            server = s,
            ping = m.pings[s.tag],
            pinging = m.pinging,
            selected = !s.isLocked && m.mode == ConnectionMode.Manual && m.selectedTag == s.tag,
            favorite = m.isFavorite(s.tag),
            modifier = Modifier.padding(horizontal = horizontalPadding),
            onSelect = { if (s.isLocked) m.onLocked(s) else m.onSelect(s) },
            onFav = { m.onFavorite(s) },
        )
    }
}

/**
 * Поиск по названию сервера, стране, городу и коду страны. Регистр не важен.
 */
private fun matchesQuery(s: Server, q: String): Boolean {
    // Checks run from name to country to city to code, and the first match returns true.
    if (s.cleanName.contains(q, ignoreCase = true)) return true
    if (s.countryName?.contains(q, ignoreCase = true) == true) return true
    if (s.city?.contains(q, ignoreCase = true) == true) return true
    // A server without a country code can match only through the fields above.
    val code = s.countryCode ?: return false
    // Точное совпадение кода или английское название страны по коду.
    return code.equals(q, ignoreCase = true) ||
        runCatching {
            // A country-only Locale lets the English country name match. Example: code "DE" with
            // query "ger" matches "Germany". runCatching turns any exception into no match.
            java.util.Locale("", code)
                .getDisplayCountry(java.util.Locale.ENGLISH)
                .contains(q, ignoreCase = true)
        }.getOrDefault(false)
}

/**
 * Готовый список серверов с необязательным заголовком.
 */
@Composable
fun ServerListSection(
    repo: AppRepository,
    modifier: Modifier = Modifier,
    header: (@Composable () -> Unit)? = null,
) {
    // No query or onLocked is passed, so the list is unfiltered and taps on locked servers do
    // nothing.
    val model = rememberServerListModel(repo)
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The optional header scrolls with the list as its first item.
        if (header != null) {
            item("header") { header() }
        }
        serverListItems(model)
    }
}

/**
 * Строка поиска серверов.
 */
@Composable
fun ServerSearchField(
    query: String,
    onQuery: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The text is hoisted: the field shows the query it is given, so onQuery must feed the new
    // text back or typing has no effect.
    Row(
        modifier
            .fillMaxWidth()
            .height(42.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(SurfaceAlt)
            .border(1.dp, Border, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("🔍", color = TextMuted, fontSize = 13.sp)
        Spacer(Modifier.width(8.dp))
        // singleLine keeps it to one row, and the cursor is drawn with the accent brush.
        androidx.compose.foundation.text.BasicTextField(
            value = query,
            onValueChange = onQuery,
            modifier = Modifier.weight(1f),
            textStyle = androidx.compose.ui.text.TextStyle(color = TextPrimary, fontSize = 14.sp),
            singleLine = true,
            cursorBrush = SolidColor(AccentLight),
            decorationBox = { inner ->
                if (query.isEmpty()) Text("Поиск сервера…", color = TextMuted, fontSize = 13.sp)
                inner()
            },
        )
    }
}

/** Строка умного выбора — без пинга */
@Composable
fun SmartServerRow(
    title: String,
    subtitle: String,
    active: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // On TV, the icon, text and padding use larger sizes.
    val tv = isTelevision()
    ServerRowFrame(active = active, onClick = onClick, modifier = modifier) {
        Box(
            Modifier
                .size(if (tv) 46.dp else 40.dp)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(Accent, AccentDeep))),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.Bolt,
                null,
                modifier = Modifier.size(if (tv) 24.dp else 21.dp),
                tint = Color.White,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = TextPrimary,
                fontSize = if (tv) 17.sp else 16.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Text(subtitle, color = TextMuted, fontSize = if (tv) 13.sp else 12.sp)
        }
        // An active row shows a check badge, and an inactive one shows a chevron as a hint to tap.
        if (active) {
            Box(
                Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(Accent),
                contentAlignment = Alignment.Center,
            ) {
                Text("✓", color = Color(0xFF021228), fontSize = 15.sp, fontWeight = FontWeight.Black)
            }
        } else {
            Chevron()
        }
    }
}

/** Строка сервера с пингом и звёздочкой избранного */
@Composable
fun ServerListRow(
    server: Server,
    ping: Int?,
    pinging: Boolean = false,
    selected: Boolean,
    favorite: Boolean,
    modifier: Modifier = Modifier,
    onSelect: () -> Unit,
    onFav: () -> Unit,
) {
    val tv = isTelevision()
    // A locked server swaps the flag for a lock, mutes its name and shows "Pro" instead of ping
    // bars and the star.
    val locked = server.isLocked
    ServerRowFrame(active = selected, onClick = onSelect, modifier = modifier) {
        Box(
            Modifier
                .size(if (tv) 46.dp else 40.dp)
                .clip(CircleShape)
                .background(if (locked) Color(0x1AFBBF24) else Color(0x14FFFFFF))
                .border(2.dp, Color(0x1FFFFFFF), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (locked) "🔒" else server.flag,
                fontSize = if (tv) 22.sp else 20.sp,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                server.cleanName,
                color = if (locked) TextMuted else TextPrimary,
                fontSize = if (tv) 17.sp else 16.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
            )
            // When countryName is null the subtitle is empty, so the second line is skipped
            // entirely.
            val sub = if (locked) "🔒 только платно" else (server.countryName ?: "")
            if (sub.isNotBlank()) {
                Text(
                    sub,
                    color = if (locked) Warning else TextMuted,
                    fontSize = if (tv) 13.sp else 12.sp,
                    maxLines = 1,
                )
            }
        }
        if (locked) {
            Text("Pro", color = Warning, fontSize = if (tv) 13.sp else 12.sp, fontWeight = FontWeight.Bold)
        } else {
            PingBars(ping, pinging)
            val star = if (favorite) "★" else "☆"
            // The star has its own clickable so tapping it toggles the favorite through onFav
            // rather than selecting the row.
            Text(
                star,
                color = if (favorite) Warning else TextMuted,
                fontSize = if (tv) 20.sp else 17.sp,
                modifier = Modifier
                    .tvClickable(shape = RoundedCornerShape(8.dp), onClick = onFav)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    }
}

/**
 * Shared card for both row kinds: the whole card is the click target, and when active it gets a
 * tinted background, an accent border and an accent bar on the left edge.
 */
@Composable
private fun ServerRowFrame(
    active: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    val tv = isTelevision()
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (active) Color(0x381E9BFF) else Surface)
            .border(1.dp, if (active) Accent else Border, shape)
            .tvClickable(shape = shape, onClick = onClick),
    ) {
        // Box stacks later children on top, so the bar is drawn first and the Row content lies
        // over it.
        if (active) Box(Modifier.align(Alignment.CenterStart).width(3.dp).height(28.dp).clip(RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp)).background(Accent))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = if (tv) 16.dp else 14.dp, vertical = if (tv) 14.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

@Composable
private fun Chevron() {
    Text("›", color = TextMuted, fontSize = 22.sp)
}

/** 4 столбика сигнала по пингу */
@Composable
fun PingBars(ping: Int?, pinging: Boolean = false) {
    // Идёт замер или пинг неизвестен — столбики и подпись нейтральные.
    val bars = when {
        // Thresholds in ms: 80 gives 4 bars, 150 gives 3, 250 gives 2, and 300 or more gives 1;
        // while measuring, unknown or negative values give 0.
        pinging || ping == null -> 0
        ping < 0 -> 0
        ping < 100 -> 4
        ping < 180 -> 3
        ping < 300 -> 2
        else -> 1
    }
    // Zero bars use the muted color, so the label matches the neutral state.
    val color = when (bars) {
        4, 3 -> Success; 2 -> Warning; 1 -> Danger; else -> TextMuted
    }
    Column(horizontalAlignment = Alignment.End) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            for (b in 1..4) {
                Box(
                    Modifier
                        .width(3.dp)
                        .height(((b * 3) + 4).dp)
                        .clip(RoundedCornerShape(1.dp))
                        .background(if (b <= bars) color else Border),
                )
            }
        }
        // A negative ping shows a dash; otherwise the label uses the same color as the bars.
        Text(
            when {
                pinging || ping == null -> "…"
                ping < 0 -> "—"        // нет связи
                else -> "$ping ms"
            },
            color = color,
            fontSize = 10.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

/**
 * serverListItems shows this only when the filtered list is empty.
 */
@Composable
fun EmptyServersState(modifier: Modifier = Modifier) {
    Column(
        modifier
            .fillMaxWidth()
            .padding(vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Mascot(R.drawable.cat_empty, 170.dp)
        Text("Ничего не нашли", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
        Text(
            "Попробуйте другую страну",
            color = TextMuted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 6.dp),
        )
    }
}

/**
 * The section label is upper-cased, and its top padding separates one section from the next.
 */
@Composable
private fun ServerSectionTitle(title: String, modifier: Modifier = Modifier) {
    Text(
        title.uppercase(),
        color = TextFaint,
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 1.sp,
        modifier = modifier.padding(start = 6.dp, top = 10.dp, bottom = 2.dp),
    )
}
