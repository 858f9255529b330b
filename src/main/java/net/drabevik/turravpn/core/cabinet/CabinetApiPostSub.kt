/*
 * Sends subscription-scoped POSTs through postRaw on the IO dispatcher, off the calling thread.
 */
package net.drabevik.turravpn.core.cabinet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Подписочные POST с ?subscription_id=. */
suspend fun CabinetApi.postSub(subscriptionId: Int?, path: String, body: JSONObject): JSONObject =
    withContext(Dispatchers.IO) {
        // A null id posts to the bare path.
        val u = if (subscriptionId != null) "$path?subscription_id=$subscriptionId" else path
        postRaw(u, body)
    }
