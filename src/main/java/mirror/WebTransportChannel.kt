package mirror

import android.util.Base64
import app.frame.RenleraWebView
import org.json.JSONObject

/** Carries encoded frames to the frame page over the WebView bridge. */
class WebTransportChannel(val frame: RenleraWebView) {
    fun postFrame(message: EncodedFrameMessage) {
        frame.postToPage(
            JSONObject()
                .put("type", "frame")
                .put("replay", message.replay)
                .put("data", Base64.encodeToString(message.bytes, Base64.NO_WRAP)),
        )
    }
}
