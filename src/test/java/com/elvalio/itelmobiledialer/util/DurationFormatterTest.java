/*
 * Tests DurationFormatter.formatDuration(milliseconds, seconds). Under an hour the result is M:SS,
 * and from an hour on it is H:MM:SS. A seconds argument of 0 means the whole seconds are taken
 * from the milliseconds.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DurationFormatterTest {

    @Test
    public void underAnHourIsMinutesAndSeconds() {
        assertEquals("0:00", DurationFormatter.formatDuration(0, 0));
        // 125 s is 2 minutes 5 seconds.
        assertEquals("2:05", DurationFormatter.formatDuration(125000, 125));
        assertEquals("59:59", DurationFormatter.formatDuration(3599000, 3599));
    }

    @Test
    public void fromAnHourHoursAreShown() {
        assertEquals("1:00:00", DurationFormatter.formatDuration(3600000, 3600));
        // 7384 = 2·3600 + 3·60 + 4.
        assertEquals("2:03:04", DurationFormatter.formatDuration(7384000, 7384));
    }

    @Test
    public void wholeSecondsComeFromMillisecondsWhenNotGiven() {
        // 61999 ms gives 61 whole seconds, not 62, so the fraction is dropped rather than rounded.
        assertEquals("1:01", DurationFormatter.formatDuration(61999, 0));
    }
}
