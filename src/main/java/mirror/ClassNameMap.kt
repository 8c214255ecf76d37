package mirror

/** Short names for the widget classes that the inspector knows. */
internal object ClassNameMap {
    private val names = hashMapOf(
        "android.widget.TextView" to "TextView",
        "android.widget.EditText" to "EditText",
        "android.widget.Button" to "Button",
        "android.widget.ImageView" to "ImageView",
        "android.widget.ImageButton" to "ImageButton",
        "android.widget.CheckBox" to "CheckBox",
        "android.widget.RadioButton" to "RadioButton",
        "android.widget.Switch" to "Switch",
        "android.widget.ProgressBar" to "ProgressBar",
        "android.widget.SeekBar" to "SeekBar",
        "android.widget.ScrollView" to "ScrollView",
        "android.widget.LinearLayout" to "LinearLayout",
        "android.widget.FrameLayout" to "FrameLayout",
        "android.widget.RelativeLayout" to "RelativeLayout",
        "androidx.appcompat.widget.AppCompatTextView" to "TextView",
        "androidx.appcompat.widget.AppCompatEditText" to "EditText",
        "androidx.appcompat.widget.AppCompatButton" to "Button",
        "androidx.appcompat.widget.AppCompatImageView" to "ImageView",
        "androidx.recyclerview.widget.RecyclerView" to "RecyclerView",
    )

    /** The short name of [name], or null for a class that is not in the map. */
    fun lookup(name: CharSequence?): String? = if (name == null) null else names[name.toString()]
}
