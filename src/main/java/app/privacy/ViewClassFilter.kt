package app.privacy

/** Which view classes ViewEncoder treats as surfaces, whose pixels a view walk cannot read. */
object ViewClassFilter {
    /** View class to whether it is a surface; filled by ViewEncoder. */
    val surfaceCache = HashMap<Class<*>, Boolean>()

    /**
     * Surface-like views that are not SurfaceView or TextureView subclasses: they draw through a
     * surface that they hold inside, so the superclass walk cannot find them.
     */
    val surfaceClassNames: Set<String> = setOf(
        "com.google.android.gms.maps.MapView",
        "com.mapbox.maps.MapView",
        "androidx.camera.view.PreviewView",
        "androidx.media3.ui.PlayerView",
        "com.google.android.exoplayer2.ui.StyledPlayerView",
    )
}
