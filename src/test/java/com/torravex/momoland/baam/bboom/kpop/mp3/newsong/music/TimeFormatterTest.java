/*
 * Checks that TimeFormatter.format turns milliseconds into minutes and zero-padded seconds below
 * an hour, with hours first from one hour up.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void minutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 59999 ms shows as 0:59, so partial seconds are dropped, not rounded.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}
