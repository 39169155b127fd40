/*
 * Checks that Stats.anonId keeps a stored id of 16 lowercase hex characters. It must replace any
 * other stored value with a new valid id, save that id and return the same id on later calls.
 */
package com.dralelia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    @Test
    public void anonIdKeepsAValidStoredIdAndReplacesAnInvalidOne() {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences p = c.getSharedPreferences("stats", Context.MODE_PRIVATE);
        p.edit().putString("id", "0123456789abcdef").commit();
        assertEquals("0123456789abcdef", Stats.anonId(c));
        // The same digits in uppercase do not count as a valid id.
        p.edit().putString("id", "0123456789ABCDEF").commit();
        String id = Stats.anonId(c);
        assertTrue(id.matches("[0-9a-f]{16}"));
        assertEquals(id, p.getString("id", null));
        assertEquals(id, Stats.anonId(c));
    }
}
