/*
 * Checks what a launch writes and shows: the intro dialog and the default settings rows on the
 * first launch only, and Fahrenheit as the default unit when the SIM country is the United States.
 */
package com.dorveren.real.time.thermometer.premium;

import android.database.Cursor;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.dorveren.real.time.thermometer.premium.SettingsTest.unit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchShowsIntroAndWritesDefaultRows() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intro dialog is found under the fragment tag "dialog"; the second launch must not
        // show it.
        assertNotNull(first.getSupportFragmentManager().findFragmentByTag("dialog"));
        // Before any weather arrives, mainLayout holds three children with the temperature
        // placeholder first.
        assertEquals(3, MainActivity.mainLayout.getChildCount());
        assertTrue(MainActivity.mainLayout.getChildAt(0) instanceof TemperatureView);
        Cursor positions = MainActivity.database.getPositions(0);
        assertTrue(positions.moveToFirst());
        // The default units row holds temp_type 0, the unit that shows 20 as 20°, and anims 1.
        assertEquals(0, unit("temp_type"));
        assertEquals(1, unit("anims"));

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(second.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void usSimDefaultsToFahrenheit() {
        // Robolectric's TelephonyManager shadow reports the SIM country as us before the launch,
        // and the default row then stores temp_type 1, which tempUnit follows.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, unit("temp_type"));
        assertEquals(1, MainActivity.tempUnit);
    }
}
