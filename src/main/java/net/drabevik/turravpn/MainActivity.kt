package net.drabevik.turravpn

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf

class MainActivity : ComponentActivity() {
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    val importUrl = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        requestNotificationPermission()
        // Cancel a leftover connection notification.
        runCatching {
            getSystemService(NotificationManager::class.java)?.cancel(2001)
        }
        val repo = (application as TurraVpnApp).repository
        importUrl.value = extractImportUrl(intent)
        setContent {
            App(repo, importUrl.value)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent() calls return this intent instead of the launch one.
        setIntent(intent)
        // Only an intent carrying an import URL replaces the value, so other intents leave a
        // pending import in place. Writing the state recomposes App with the new URL.
        extractImportUrl(intent)?.let { importUrl.value = it }
    }

    private fun extractImportUrl(intent: Intent?): String? {
        val data = intent?.data ?: return null
        if (!data.scheme.equals(Constants.DEEP_LINK_SCHEME, ignoreCase = true)) return null
        // "sub" wins over "url", and blank values count as absent.
        return data.getQueryParameter("sub")?.takeIf { it.isNotBlank() }
            ?: data.getQueryParameter("url")?.takeIf { it.isNotBlank() }
    }

    private fun requestNotificationPermission() {
        // This is a runtime permission only from Android 13. The result is ignored, so startup
        // never waits on the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
