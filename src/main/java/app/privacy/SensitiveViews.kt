package app.privacy

import android.text.InputType
import android.util.SparseBooleanArray
import android.view.View
import android.widget.EditText
import app.renlera.sdk.R
import java.util.HashMap

/**
 * Decides which views are left out of captures and which have their text
 * masked: explicit view tags and content-description markers first, then a
 * keyword heuristic over content descriptions and resource entry names, and a
 * check for password-style EditText input types.
 */
object SensitiveViews {

    // Switch for the heuristic checks in isSensitive; always on.
    private val enabled: Boolean = true

    /**
     * Case-insensitive substring search, where only ASCII A to Z are folded. A keyword anywhere
     * hits, so "UserPin" matches "pin". Null never matches.
     */
    fun containsSensitiveKeyword(s: CharSequence?): Boolean {
        if (s == null) return false
        val n = s.length
        for (i in 0 until n) {
            val c = s[i]
            // Adds 32 to ASCII upper case, so 'P' (80) becomes 'p' (112). The first letter only
            // picks which keywords to try.
            val lc = if (c in 'A'..'Z') (c + 32) else c
            // "card" counts only when "number" follows, either directly or after one space,
            // underscore or hyphen. "Card_Number" hits, but "card" alone does not.
            val hit = when (lc) {
                'p' -> matchesKeywordAt(s, i, "password") || matchesKeywordAt(s, i, "passwd")
                        || matchesKeywordAt(s, i, "pwd") || matchesKeywordAt(s, i, "pin")
                'o' -> matchesKeywordAt(s, i, "otp")
                't' -> matchesKeywordAt(s, i, "token")
                's' -> matchesKeywordAt(s, i, "ssn") || matchesKeywordAt(s, i, "secret")
                'a' -> matchesKeywordAt(s, i, "auth")
                'c' -> matchesKeywordAt(s, i, "cvv") || matchesKeywordAt(s, i, "cvc")
                        || matchesKeywordAt(s, i, "credit")
                        || (matchesKeywordAt(s, i, "card") && (
                    matchesKeywordAt(s, i + 4, "number") ||
                            (i + 4 < s.length && (s[i + 4] == ' ' || s[i + 4] == '_' || s[i + 4] == '-') &&
                                    matchesKeywordAt(s, i + 5, "number"))
                ))
                else -> false
            }
            if (hit) return true
        }
        return false
    }

    fun matchesKeywordAt(s: CharSequence, offset: Int, kw: String): Boolean {
        // Offsets past the end, as with i + 4 near the end of the string, return false instead of
        // throwing.
        if (offset + kw.length > s.length) return false
        for (j in kw.indices) {
            val c = s[offset + j]
            val lc = if (c in 'A'..'Z') (c + 32) else c
            if (lc != kw[j]) return false
        }
        return true
    }

    fun matchesLiteral(s: CharSequence?, target: String): Boolean {
        // Exact, case-sensitive match. The length check rejects most strings without building a
        // String.
        if (s == null || s.length != target.length) return false
        if (s is String) return s == target
        return s.toString() == target
    }

    /** Marks [view] as sensitive. A matching content-description marker has
     * the same effect. */
    fun markSensitive(view: View) {
        view.setTag(R.id.renlera_sensitive_tag, true)
    }

    /** Marks [view] to be left out of captures. A matching
     * content-description marker has the same effect. */
    fun markNoCapture(view: View) {
        view.setTag(R.id.renlera_no_capture_tag, true)
    }

    /** Returns true when [view] carries the no-capture tag or a no-capture
     * content-description marker. */
    fun isNoCapture(view: View): Boolean {
        // Only a Boolean true tag counts; any other tag value is ignored.
        if (view.getTag(R.id.renlera_no_capture_tag) == true) return true
        return matchesLiteral(view.contentDescription, "renlera-no-capture")
                || matchesLiteral(view.contentDescription, "renleraNoCapture")
    }

    /** Returns true when the text of [view] should be masked: sensitive tag
     * or marker, a password-style EditText input type, or a sensitive keyword
     * in its content description or resource entry name. */
    fun isSensitive(view: View): Boolean {
        // Tags and markers are checked before enabled, so they apply even with the heuristics off.
        if (view.getTag(R.id.renlera_sensitive_tag) == true) return true
        if (matchesLiteral(view.contentDescription, "renlera-mask-text")) return true
        if (matchesLiteral(view.contentDescription, "renleraMaskText")) return true
        if (!enabled) return false
        if (view is EditText) {
            // Password variations are matched on their own, except the number variation, which
            // also needs the number class.
            val cls = view.inputType and InputType.TYPE_MASK_CLASS
            val variation = view.inputType and InputType.TYPE_MASK_VARIATION
            if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
                (cls == InputType.TYPE_CLASS_NUMBER &&
                        variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)) return true
        }
        if (containsSensitiveKeyword(view.contentDescription)) return true
        val vid = view.id
        // Only the id-name result is cached, keyed by id alone, so views sharing an id share it.
        // The content description is checked on every call.
        val cached = idSensitiveCache.indexOfKey(vid)
        val cachedHit = if (cached >= 0) idSensitiveCache.valueAt(cached) else {
            // NO_ID, non-positive ids and ids with a zero top byte skip the resource lookup and
            // are matched as null, which never hits.
            val hit = containsSensitiveKeyword(if (vid == View.NO_ID || vid <= 0 || (vid ushr 24) == 0) null else {
                resourceNameCache[vid] ?: run {
                    // A failed lookup counts as no name.
                    val n = try { view.resources?.getResourceEntryName(vid) } catch (_: Throwable) { null }
                    resourceNameCache[vid] = n
                    n
                }
            })
            idSensitiveCache.put(vid, hit)
            hit
        }
        return cachedHit
    }
    /** View id to keyword-match result, and view id to resource entry name.
     * Both are kept for the lifetime of the process. */
    private val idSensitiveCache = SparseBooleanArray(128)

    private val resourceNameCache = HashMap<Int, String?>(128)
}
