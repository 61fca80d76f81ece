package com.garlenix.abdurrahmanalussi;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates of podcast feeds: RSS (RFC 822) and ISO 8601.
 */
final class DateParser {

    /**
     * Tried in order. The zone letter z takes names ("GMT", "EST") and numeric zones ("+0200").
     */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /**
     * Returns null when the text matches none of the formats in full.
     */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        if (value.indexOf('T') > 0) {
            // ISO 8601 zones "Z" and "+hh:mm" become "+0000" and "+hhmm" for the Z pattern
            value = value.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        }
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }
}
