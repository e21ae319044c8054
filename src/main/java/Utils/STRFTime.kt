/*
 * Translates the strftime-style pattern once, at construction, into one SimpleDateFormat. timeZone
 * reads and writes that instance, so it must be set before format is called to take effect.
 * SimpleDateFormat is not thread-safe, so one STRFTime should stay on one thread.
 */
package Utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats dates with the strftime-style patterns the site sends for its date fields, such as
 * "%e/%b/%y %l:%M %p". Each directive is mapped to its SimpleDateFormat letters and all other text
 * is kept as written. Padded directives without a zero (%e, %k, %l) print without padding.
 * Unknown directives are kept as text.
 */
class STRFTime(format: String, locale: Locale) {

    private val dateFormat = SimpleDateFormat(toPattern(format), locale)

    var timeZone: TimeZone
        get() = dateFormat.timeZone
        set(value) {
            dateFormat.timeZone = value
        }

    fun format(date: Date): String = dateFormat.format(date)

    private fun toPattern(format: String): String {
        val pattern = StringBuilder()
        val text = StringBuilder()
        var i = 0
        while (i < format.length) {
            // A '%' at the very end has no letter after it and falls through to the else branch as
            // text.
            val letters = if (format[i] == '%' && i + 1 < format.length) DIRECTIVES[format[i + 1]] else null
            if (letters != null) {
                // Text gathered so far is flushed, quoted if needed, before the letters are added.
                // Example: "%d/%b" gives "dd", then "/" unquoted, then "MMM", making "dd/MMM".
                pattern.append(quote(text.toString())).append(letters)
                text.setLength(0)
                i += 2
            } else {
                // A directive with no mapping is kept whole as text.
                val step = if (format[i] == '%' && i + 1 < format.length) 2 else 1
                // Example: "%Q" has no mapping, so both characters go to text and quote turns them
                // into "'%Q'".
                text.append(format, i, i + step)
                i += step
            }
        }
        return pattern.append(quote(text.toString())).toString()
    }

    // Letters and quotes are literal only inside quotes, where a quote is written twice.
    private fun quote(text: String): String =
        if (text.any { it.isLetter() || it == '\'' }) "'" + text.replace("'", "''") + "'" else text

    private companion object {
        /**
         * "%%" maps to a bare '%', which SimpleDateFormat prints as is because it is not a pattern
         * letter.
         */
        val DIRECTIVES = mapOf(
            'a' to "EEE", 'A' to "EEEE", 'b' to "MMM", 'h' to "MMM", 'B' to "MMMM",
            'd' to "dd", 'e' to "d", 'j' to "DDD", 'm' to "MM", 'y' to "yy", 'Y' to "yyyy",
            'H' to "HH", 'k' to "H", 'I' to "hh", 'l' to "h", 'M' to "mm", 'S' to "ss",
            'p' to "a", 'Z' to "zzz", 'z' to "Z", '%' to "%"
        )
    }
}
