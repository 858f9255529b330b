package net.drabevik.turravpn.ui.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens web links in the browser. */
object SafeLinks {
    /** Only https links go out; a device with no browser leaves the tap without effect. */
    fun open(ctx: Context, url: String) {
        val uri = Uri.parse(url.trim())
        if (!uri.scheme.equals("https", ignoreCase = true)) return
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
