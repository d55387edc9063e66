package pellevan.shared.util

/** The trimmed text, or null when it is null or blank. */
fun String?.trimOrNullIfBlank(): String? = this?.trim()?.ifEmpty { null }
