/*
 * Checks two helpers under Robolectric: DateParser must map RFC 822 dates with a zone name or
 * numeric offset, and ISO 8601 dates, to the same instant, and return null for free text, trailing
 * text or null. FormatUtils must render clock positions and durations, scale byte counts and fill
 * a size into a string resource.
 */
package com.garlenix.abdurrahmanalussi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateParserAndFormatUtilsTest
{
    @Test
    public void dateParserReadsRssAndIsoDatesAndRejectsTheRest()
    {
        long expected = 1055217600000L; // 2003-06-10 04:00:00 UTC
        assertEquals(expected, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        // 06:00 at +0200 is 04:00 UTC, so every accepted form must yield the same epoch
        // milliseconds.
        assertEquals(expected, DateParser.parse("Tue, 10 Jun 2003 06:00:00 +0200").getTime());
        assertEquals(expected, DateParser.parse("2003-06-10T04:00:00Z").getTime());
        assertEquals(expected, DateParser.parse("2003-06-10T06:00:00.000+02:00").getTime());
        assertNull(DateParser.parse("someday"));
        assertNull(DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT and more"));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void formatUtilsShowsHoursAndSizesOfUnknownTotal()
    {
        // 5,999 ms shows as 0:05, so partial seconds are dropped, not rounded up.
        assertEquals("0:05", FormatUtils.formatPosition(5_999));
        assertEquals("59:59", FormatUtils.formatDuration(3599));
        // 3599 s stays in minutes, while 3661 s is 1 h 1 min 1 s and gains an hour field.
        assertEquals("1:01:01", FormatUtils.formatDuration(3661));
        assertEquals(2048, FormatUtils.scaleBytes(2L * 1024 * 1024));

        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Downloading 512 B", FormatUtils.formatBytesText(context, 512, context.getString(R.string.downloading_x_bytesize)));
    }
}
