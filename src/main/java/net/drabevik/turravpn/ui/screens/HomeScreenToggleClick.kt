/*
 * Wraps the arguments for homeScreenOnToggle in a Function0 so the object can serve as a plain ()
 * -> Unit click handler. The constructor captures the context, result launcher, coroutine scope,
 * state holders and repository.
 */
package net.drabevik.turravpn.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import net.drabevik.turravpn.core.model.VpnState
import net.drabevik.turravpn.state.AppRepository

class HomeScreenToggleClick(
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val scope: CoroutineScope,
    private val starting: MutableState<Boolean>,
    private val vpnState: State<VpnState>,
    private val online: State<Boolean>,
    private val repository: AppRepository,
) : Function0<Unit> {
    /**
     * Forwards every captured field unchanged. The State holders themselves are passed, not their
     * values, so current values are available when clicked.
     */
    override fun invoke() {
        homeScreenOnToggle(context, launcher, scope, starting, vpnState, online, repository)
    }
}
