/*
 * Tests two small helpers without a running screen: how TimeFormat writes a duration, and how
 * ParentChecker decides whether a screen can reach its parent.
 */
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {

    /** A screen whose class is not the one R.array.activity_000_classes names. */
    public static class OtherScreen extends Audio523441 {
    }

    @Test
    public void timeGetsAnHourFieldOnlyFromOneHour() {
        // Leftover milliseconds are dropped: 5999 is 5 seconds, "0:05". An hour field appears only
        // from 3600000 up, so 3723000 becomes "1:02:03".
        assertEquals("0:05", TimeFormat.format(5999));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }

    @Test
    public void parentIsReachableOnlyWhenTheListNamesAnotherScreen() {
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        // The activities are only built, not created.
        assertFalse(checker.isReachable(Robolectric.buildActivity(Audio523441.class).get(), "material"));
        assertTrue(checker.isReachable(Robolectric.buildActivity(OtherScreen.class).get(), "material"));
    }
}
