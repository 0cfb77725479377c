package quran.tilawatequran.Mahmoudkhasht;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Parses the dates of RSS feeds (RFC 822, with or without the day name, numeric or named zone).
public final class DateParser
{
    /**
     * Tried in order and the first that parses wins; Locale.US so English day and month names are
     * read whatever the device locale.
     */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
    };

    /**
     * Null when the text is in none of the formats.
     */
    public static Date parse(String text)
    {
        if (text == null)
            return null;
        for (String format : FORMATS) {
            try {
                // A new instance on each try, since a SimpleDateFormat can't be shared between
                // threads.
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException x) {
                // Try the next format.
            }
        }
        return null;
    }
}
