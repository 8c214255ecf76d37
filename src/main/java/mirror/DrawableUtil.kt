package mirror

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable

internal object DrawableUtil {
    /** True for a drawable that animates now, such as a running AnimationDrawable. */
    fun isDrawableAnimating(drawable: Drawable?): Boolean = drawable is Animatable && drawable.isRunning
}
