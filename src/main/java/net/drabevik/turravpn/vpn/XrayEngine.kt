package net.drabevik.turravpn.vpn

import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import java.io.File
import java.util.Base64

import libXray.DialerController
import libXray.LibXray

import net.drabevik.turravpn.Constants
import net.drabevik.turravpn.TurraVpnApp
import net.drabevik.turravpn.core.model.VpnState
import net.drabevik.turravpn.core.xray.BypassRules
import net.drabevik.turravpn.core.xray.PushRules

import org.json.JSONObject

/**
 * Запускает ядро Xray через libXray.
 *
 *  1. Открываем TUN-интерфейс (VpnService.Builder().establish()).
 *  2. Регистрируем DialerController — он защищает каждый исходящий сокет
 *     ядра через VpnService.protect(), чтобы трафик ядра НЕ зациклился
 *     обратно в TUN.
 *  3. Передаём ядру сам fd TUN.
 */
class XrayEngine(private val service: TurraVpnService) {

    private var tun: ParcelFileDescriptor? = null
    @Volatile private var running = false

    /** Управляет защитой исходящих сокетов ядра от зацикливания в TUN. */
    private val dialer = object : DialerController {
        // The Long fd is narrowed to Int for protect(); false tells the core the socket was not
        // protected.
        override fun protectFd(fd: Long): Boolean = service.protect(fd.toInt())
    }

    /**
     * Подготавливает TUN и переключается с текущей VPN-сессии на новую
     * с [configJson].
     *
     * Сначала строится новый TUN, и только потом останавливается старое ядро
     * и закрывается старый TUN. Если запуск ядра не удался, всё
     * останавливается, а исключение пробрасывается дальше.
     */
    @Synchronized
    fun start(configJson: String) {
        check(configJson.isNotBlank()) { "Пустой конфиг Xray" }

        // The new TUN is built before the old session is touched, so if establish() fails, the
        // running session stays up.
        val newTun = buildTun()

        if (running) {
            runCatching { LibXray.stopXray() }
        }
        // Cleared even if stopXray() failed, so the next stop does not call it again.
        running = false

        val old = tun
        tun = newTun
        // Swap first, then close the old fd, so a failure below makes stopLocked() close only the
        // new TUN.
        old?.runCatching { close() }

        try {
            runCatching { LibXray.registerDialerController(dialer) }
            runCatching { LibXray.registerListenerController(dialer) }
            LibXray.setTunFd(newTun.fd)

            val datDir = service.filesDir.absolutePath
            pruneXrayCache(File(datDir))
            checkResponse(LibXray.runXrayFromJSON(LibXray.newXrayRunFromJSONRequest(datDir, configJson)))
        } catch (e: Throwable) {
            // stopLocked() skips stopXray() while running is false, so the core is stopped here
            // explicitly.
            runCatching { LibXray.stopXray() }
            stopLocked()
            throw e
        }

        running = true
        VpnManager.setState(VpnState.Connected)
    }

    @Synchronized
    fun stop() {
        stopLocked()
    }

    private fun stopLocked() {
        if (running) runCatching { LibXray.stopXray() }
        running = false
        runCatching { tun?.close() }
        tun = null
    }

    private fun buildTun(): ParcelFileDescriptor {
        val builder = service.Builder()
            .setSession("TurraProxy")
            .setMtu(Constants.TUN_MTU)
            .addAddress(Constants.TUN_ADDRESS, Constants.TUN_PREFIX)
            // Весь IPv4-трафик идёт в TUN.
            .addRoute("0.0.0.0", 0)
        runCatching { builder.addDnsServer(Constants.TUN_DNS) }

        // allowBypass() is only called on Android Q and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching { builder.allowBypass() }
        }

        // Собственный трафик приложения идёт мимо TUN.
        runCatching { builder.addDisallowedApplication(service.packageName) }
        // Приложения из PushRules всегда вне TUN.
        PushRules.packages.forEach { pkg ->
            runCatching { builder.addDisallowedApplication(pkg) }
        }

        // RU-сервисы из BypassRules — вне TUN. Можно выключить флагом bypass_ru.
        if (runCatching { TurraVpnApp.instance.store.get("bypass_ru") != "0" }.getOrDefault(true)) {
            // Reached when bypass_ru is anything but "0", and also when reading the store fails.
            BypassRules.packages.forEach { pkg ->
                if (pkg !in PushRules.packages) {
                    runCatching { builder.addDisallowedApplication(pkg) }
                }
            }
        }

        return builder.establish()
            ?: error("VPN establish() вернул null (нет разрешения VPN?)")
    }

    /** Удаляет разросшиеся логи Xray в files/. */
    private fun pruneXrayCache(dir: File) {
        if (!dir.isDirectory) return
        listOf(
            "access.log",
            "error.log",
            "xray_access.log",
            "xray_error.log",
            "libxray.log",
            "pending-xray.json",
        ).forEach { name ->
            runCatching {
                val f = File(dir, name)
                // Known Xray files over 256,000 bytes are deleted. The sweep below also removes
                // any other .log over 512,000 bytes.
                if (f.isFile && f.length() > 256_000L) f.delete()
            }
        }
        dir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".log", ignoreCase = true) && it.length() > 512_000L }
            ?.forEach { runCatching { it.delete() } }
    }

    private fun checkResponse(base64Response: String?) {
        // Null, blank, non-Base64 or non-JSON responses count as success. Only an explicit
        // "success": false throws, and a missing field defaults to true.
        if (base64Response.isNullOrBlank()) return
        val json = runCatching {
            String(Base64.getDecoder().decode(base64Response), Charsets.UTF_8)
        }.getOrNull() ?: return
        val obj = runCatching { JSONObject(json) }.getOrNull() ?: return
        if (!obj.optBoolean("success", true)) {
            val err = obj.optString("err").ifBlank { "неизвестная ошибка ядра Xray" }
            Log.w("xray", "runXray failed: $err")
            throw IllegalStateException("Xray не запустился: $err")
        }
    }
}
