package app.frame

/**
 * Returned by the hooks that [app.renlera.sdk.Renlera.makeHooks] builds: their result comes later
 * through onHookResult, so the bridge sends no result now.
 */
object PendingHookPayload
