package com.garlenix.abdurrahmanalussi;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Texts for times and download sizes.
 */
final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on.
     */
    static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }

    /**
     * A playback position in milliseconds as formatDuration shows it.
     */
    static String formatPosition(int ms) {
        return formatDuration(ms / 1000);
    }

    /**
     * Kilobytes, so the byte counts of large files fit a ProgressBar's int range.
     */
    static int scaleBytes(long bytes) {
        return (int) (bytes / 1024);
    }

    /**
     * Fills a format with two sizes ("%1$s", "%2$s"), such as "1.2 MB" of "30 MB".
     */
    static String formatProgressText(Context context, long progress, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progress),
                Formatter.formatShortFileSize(context, total));
    }

    /**
     * Fills a format with one size ("%1$s").
     */
    static String formatBytesText(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }
}
