/*
 * Splits a declared constraint such as ">= 1.2" into the text before the version and the version
 * literal, and records where the literal begins in the raw string. parse returns null when what
 * follows the operator is not a concrete version.
 */
package com.altatix.libraryupdates.version

data class WrittenVersion(
    val operator: String,
    val version: String,
    val offset: Int
) {
    companion object {
        /**
         * Operators are tried in order with startsWith, so longer forms must come first: ===
         * before ==, and ~> or ~= before ~.
         */
        private val OPERATORS = listOf("===", "~>", "~=", ">=", "==", "^", "~", "=")

        /**
         * Splits a declared version into its operator prefix and the version literal it contains.
         *
         * The [offset] marks where the literal starts inside [raw].
         */
        fun parse(raw: String): WrittenVersion? {
            val start = raw.length - raw.trimStart().length
            val text = raw.trim()
            val operator = OPERATORS.firstOrNull { text.startsWith(it) } ?: ""
            val version = text.substring(operator.length).trimStart()
            if (!isValidVersion(version)) return null
            // Example: for "  >= 1.2", start is 2, the operator adds 2 and the gap adds 1, giving
            // offset 5.
            val offset = start + operator.length + (text.substring(operator.length).length - version.length)
            // operator holds the whole raw prefix, including leading and inner whitespace, not
            // only the matched symbol.
            return WrittenVersion(operator = raw.substring(0, offset), version = version, offset = offset)
        }

        private fun isValidVersion(text: String): Boolean {
            val cleaned = text.removePrefix("v")
            // The literal must start with a digit after an optional v, so a word such as latest
            // yields null.
            if (cleaned.isEmpty() || !cleaned.first().isDigit()) return false
            if (cleaned.any { !(it.isLetterOrDigit() || it == '.' || it == '-' || it == '+' || it == '_') }) {
                return false
            }
            // Wildcard segments such as 1.x are rejected.
            return cleaned.split('.').none { it == "x" || it == "X" || it == "*" }
        }
    }
}
