package app.frame

/** Where the frame page lives when the host's manifest names no other address. */
internal object WebViewUrls {
    const val FRAME_HOST = "frame.sdk.example"
    const val FRAME_URL = "https://$FRAME_HOST/android/"

    /** The frame page's own host: its links load in the frame; every other one opens outside. */
    fun isTrustedHost(host: String?, path: String?): Boolean = host == FRAME_HOST
}
