package app.renlera.sdk

import androidx.annotation.Keep

/**
 * Receives the hook calls of hooks built by [Renlera.makeHooks]. The host answers later with
 * [Renlera.onHookResult], keyed by [nativeHookId].
 */
@Keep
fun interface RenleraHookCallback {
    fun invoke(hookId: String, nativeHookId: String, payload: String)
}
