package quran.tilawatequran.Mahmoudkhasht;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

// Formats play times as m:ss (h:mm:ss from an hour on) and byte counts as readable sizes.
public final class TimeFormatter
{
    public static String formatMillis(int millis)
    {
        // Truncates, e.g. 1999 ms shows as 0:01.
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds)
    {
        int hours = seconds / 3600;
        // e.g. 3723 s gives 1:02:03 and 125 s gives 2:05.
        int minutes = seconds / 60 % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * The format filled with the readable size, e.g. "Downloading %1$s" gives "Downloading 1.2 MB".
     */
    public static String formatBytes(Context context, long bytes, String format)
    {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * The format filled with the readable sizes received and in all.
     */
    public static String formatProgressBytes(Context context, long received, long total, String format)
    {
        // The format takes the received size first, then the total, e.g. "%1$s of %2$s".
        return String.format(format, Formatter.formatShortFileSize(context, received), Formatter.formatShortFileSize(context, total));
    }

    /**
     * A byte count as a ProgressBar value: whole kilobytes, so files up to terabytes fit an int.
     */
    public static int toProgressValue(long bytes)
    {
        // Cuts the remainder, e.g. 1,500,000 bytes gives 1464; the int limit is about 2 TB.
        return (int) (bytes / 1024);
    }
}
