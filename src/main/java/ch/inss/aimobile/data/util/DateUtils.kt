/*
 * Converts between epoch milliseconds and ISO 8601 text, and formats instants for display in the
 * device's default zone and locale. Parsing first tries a full ISO date-time parse with an offset,
 * then falls back to a fixed UTC pattern ending in a literal Z. formatLocal reruns that same parse
 * order to decide whether to reformat a string or return it unchanged.
 */
package ch.inss.aimobile.data.util

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle
import java.util.Locale

object DateUtils {

    /**
     * The fixed UTC zone lets this formatter print an Instant, which has no date fields of its
     * own, and gives a parsed result a zone so Instant.from can resolve it.
     */
    private val isoFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)

    private val localDisplayFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** Converts epoch millis to ISO8601 UTC string. */
    fun toIso8601(epochMs: Long): String =
        isoFormatter.format(Instant.ofEpochMilli(epochMs))

    /** Converts an incoming ISO8601 string (with or without offset) to epoch millis. */
    fun fromIso8601(iso: String): Long {
        // Empty or unparseable input yields the current time rather than an error, so callers
        // cannot tell a failed parse from "now".
        if (iso.isEmpty()) return System.currentTimeMillis()
        return try {
            // The offset is applied during conversion, so a +02:00 timestamp maps to epoch millis
            // two hours earlier than the same wall-clock time in UTC.
            OffsetDateTime.parse(iso, DateTimeFormatter.ISO_DATE_TIME)
                .toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
            try {
                isoFormatter.parse(iso).let { Instant.from(it).toEpochMilli() }
            } catch (e: Exception) {
                System.currentTimeMillis()
            }
        }
    }

    /** Formats an ISO8601 UTC timestamp to the user's local date-time string. */
    fun formatLocal(iso: String): String {
        if (iso.isEmpty()) return iso
        val epochMs = fromIso8601(iso)
        // fromIso8601 falls back to the current time on failure, so this flag is needed to return
        // unparseable input verbatim rather than displaying the current time.
        val parsed = try {
            OffsetDateTime.parse(iso, DateTimeFormatter.ISO_DATE_TIME); true
        } catch (e: DateTimeParseException) {
            try { Instant.from(isoFormatter.parse(iso)); true } catch (e: Exception) { false }
        }
        if (!parsed) return iso
        return Instant.ofEpochMilli(epochMs)
            .atZone(ZoneId.systemDefault())
            .format(localDisplayFormatter)
    }

    /** Formats an epoch-millis timestamp to a localised date+time string. */
    fun formatLocalDateTime(epochMs: Long): String =
        Instant.ofEpochMilli(epochMs)
            .atZone(ZoneId.systemDefault())
            .format(
                DateTimeFormatter
                    .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                    .withLocale(Locale.getDefault()),
            )

    /** Short variant — short date + short time with no seconds. */
    fun formatLocalDateTimeShort(epochMs: Long): String =
        Instant.ofEpochMilli(epochMs)
            .atZone(ZoneId.systemDefault())
            .format(
                DateTimeFormatter
                    .ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.SHORT)
                    .withLocale(Locale.getDefault()),
            )
}
