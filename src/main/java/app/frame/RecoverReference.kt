package app.frame

import app.renlera.sdk.Renlera

/** Lets the WebView ask the facade for a new WebView after its renderer died. */
class RecoverReference(private val renlera: Renlera) {
    fun onRecover() {
        renlera.onRecover()
    }
}
