package app.fenlalix.mobile

object InstanceName {
    /** Cuts [name] to the 63 bytes of UTF-8 that a DNS-SD instance name may take, never splitting a character. */
    fun truncate(name: String): String {
        var bytes = 0
        var end = 0
        while (end < name.length) {
            val cp = name.codePointAt(end)
            bytes += String(Character.toChars(cp)).toByteArray().size
            if (bytes > 63) break
            end += Character.charCount(cp)
        }
        return name.substring(0, end)
    }
}
