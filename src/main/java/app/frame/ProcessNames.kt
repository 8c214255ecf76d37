package app.frame

internal object ProcessNames {
    /**
     * Keeps letters, digits, '.', '_' and '-', maps every other character to '_', and appends
     * "-renlera"; "a b:c" gives "a_b_c-renlera".
     */
    fun sanitizeProcessName(processName: String): String {
        return processName
            .map { character ->
                when {
                    character.isLetterOrDigit() -> character
                    character == '.' || character == '_' || character == '-' -> character
                    else -> '_'
                }
            }
            .joinToString(separator = "") + "-renlera"
    }
}
