package mirror

import android.view.View

/** Finds Jetpack Compose hosts by class name, so the SDK needs no Compose dependency. */
internal object ComposeViewDetector {
    private val cache = HashMap<Class<*>, Boolean>()

    fun isComposeView(view: View): Boolean = cache.getOrPut(view.javaClass) {
        var cls: Class<*>? = view.javaClass
        while (cls != null && cls != View::class.java) {
            if (cls.name.startsWith("androidx.compose.ui.platform.")) return@getOrPut true
            cls = cls.superclass
        }
        false
    }
}
