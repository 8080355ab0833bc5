/*
 * Checks that MLog writes under the tag MOCA and how it treats format strings, arguments and
 * throwables, and that it drops messages below the set level.
 */
package com.dortaro.moca.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dortaro.moca.MOCALogLevel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MLogTest {

    @Before
    public void setUp() {
        // Clears the log so the list indices below start at zero in each test.
        ShadowLog.clear();
    }

    private static List<ShadowLog.LogItem> logs() {
        return ShadowLog.getLogsForTag("MOCA");
    }

    @Test
    public void singleArgumentMessageIsNotFormattedAndArgsAre() {
        MLog.setLogLevel(MOCALogLevel.Info);
        String url = "https://console.example/?utm_campaign=SDK%20Help";
        // A lone message is printed as is, so the %20 in the URL is never read as a format
        // specifier.
        MLog.e(url);
        MLog.e("key %s, count %d", "a", 3);
        // When the arguments don't fit the format, the message and the arguments are joined with a
        // space.
        MLog.w("broken %d", "text");
        RuntimeException t = new RuntimeException("x");
        // A throwable passed as the only argument is attached to the log entry, not formatted into
        // the text.
        MLog.e("failed", t);

        List<ShadowLog.LogItem> logs = logs();
        assertEquals(url, logs.get(0).msg);
        assertEquals("key a, count 3", logs.get(1).msg);
        assertEquals("broken %d text", logs.get(2).msg);
        assertEquals("failed", logs.get(3).msg);
        assertSame(t, logs.get(3).throwable);
    }

    @Test
    public void messagesBelowTheConfiguredLevelAreDropped() {
        // Counts add up, since the log is not cleared between the level changes.
        MLog.setLogLevel(MOCALogLevel.Warning);
        MLog.d("debug");
        MLog.i("info %s", "x");
        MLog.w("warn");
        assertFalse(MLog.isVerboseEnabled());
        assertEquals(1, logs().size());
        assertEquals("warn", logs().get(0).msg);

        // Off drops even errors, so the count stays at 1.
        MLog.setLogLevel(MOCALogLevel.Off);
        MLog.e("error");
        assertEquals(1, logs().size());

        MLog.setLogLevel(MOCALogLevel.Verbose);
        assertTrue(MLog.isVerboseEnabled());
        MLog.v("verbose");
        assertEquals(2, logs().size());
    }
}
