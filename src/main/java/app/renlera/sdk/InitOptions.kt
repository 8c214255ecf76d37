package app.renlera.sdk

import androidx.annotation.Keep

/** Options that the host passes to [Renlera.initSdk]; every one is off by default. */
@Keep
class InitOptions(
    /** Sends the debug config to the frame page and turns on WebView content debugging. */
    var isDebugMode: Boolean = false,
    /** Leaves the screen mirror out: no DOM mirror and no replay frames. */
    var disableMirror: Boolean = false,
    /** Asks the frame page for session-replay telemetry. */
    var replayTelemetry: Boolean = false,
    /** Draws the hidden WebView on a hardware layer. */
    var webViewHardwareLayer: Boolean = false,
)
