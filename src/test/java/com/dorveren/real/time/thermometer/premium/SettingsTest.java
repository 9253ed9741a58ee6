/*
 * Drives the settings screen through its real controls and checks each choice three ways: in the
 * stored row or preference, in the text or drawable shown, and in a fresh launch that reads it
 * back. The setup launches MainActivity and fixes the readings at 20 degrees and 1013.25 hPa with
 * no status, so every expected text is an exact conversion.
 */
package com.dorveren.real.time.thermometer.premium;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RadioButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.dorveren.real.time.thermometer.premium.WeatherTest.drawable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // From these values, 20 °C is 68 °F and 293.15 K, shown as 293; 1013.25 hPa is 760.0 mmHg
        // and about 14.696 psi, shown as 14.7.
        MainActivity.currentTemp = 20f;
        MainActivity.pressure = 1013.25f;
        // Both statuses are cleared, just as WeatherTask clears them after a successful fetch.
        MainActivity.tempStatus = MainActivity.pressureStatus = null;
    }

    /** Opens the settings screen with its button and touches the control. */
    void touch(int id) throws Exception {
        // The settings fragment lives in rel_cont_top; the button is pressed only when none is
        // there, so repeated touches reuse the open screen.
        if (activity.getSupportFragmentManager().findFragmentById(R.id.rel_cont_top) == null) {
            activity.settingsButton.performClick();
            StartApp.settle();
        }
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.rel_cont_top);
        // assertSame proves the fragment shows MainActivity's own settingsView rather than a new
        // one.
        assertSame(activity.settingsView, settings.getView());
        settings.getView().findViewById(id).performClick();
        StartApp.settle();
    }

    /**
     * Reads one column of units row 0 and fails the test when the row is missing.
     */
    static int unit(String column) {
        Cursor units = MainActivity.database.getUnits(0);
        assertTrue(units.moveToFirst());
        return units.getInt(units.getColumnIndexOrThrow(column));
    }

    @Test
    public void temperatureUnitIsStoredShownAndKept() throws Exception {
        touch(R.id.radio_f);
        assertEquals(1, unit("temp_type"));
        // 20 °C in Fahrenheit is 68, shown with a degree sign.
        assertEquals("68°", MainActivity.tempText.toString());
        touch(R.id.radio_k);
        // Kelvin is shown as 293, with no degree sign.
        assertEquals("293", MainActivity.tempText.toString());
        touch(R.id.radio_c);
        assertEquals("20°", MainActivity.tempText.toString());
        touch(R.id.radio_k);
        // The last choice, Kelvin, must come back as tempUnit 2 on a new launch.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, MainActivity.tempUnit);
    }

    @Test
    public void pressureUnitIsStoredShownAndKept() throws Exception {
        touch(R.id.radio_hpa);
        assertEquals(0, unit("press_type"));
        // hPa is unit 0, shown with a thousands separator and no fraction; mmHg, unit 2, has one
        // decimal and a space before the unit.
        assertEquals("1,013hPa", MainActivity.pressureText.toString());
        touch(R.id.radio_mmHg);
        assertEquals("760.0 mmHg", MainActivity.pressureText.toString());
        Robolectric.buildActivity(MainActivity.class).setup();
        // The mmHg choice must come back as pressureUnit 2 on the next launch.
        assertEquals(2, MainActivity.pressureUnit);
    }

    @Test
    public void thinFontIsStoredDrawnAndKept() throws Exception {
        touch(R.id.radio_thin);
        // The font choice is kept in shared preferences under fontKey rather than in the database,
        // with thin stored as 1.
        assertEquals(1, MainActivity.prefs.getInt(MainActivity.fontKey, 0));
        // The typeface is read from tempValueText only after the chart has been drawn once onto a
        // 10 by 10 bitmap.
        MainActivity.chartView.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals("sans-serif-thin", shadowOf(ThermometerView.tempValueText.getTypeface()).getFontDescription().getFamilyName());
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, MainActivity.fontStyle);
        // The next launch must restore both fontStyle 1 and the checked thin button in the shared
        // settings view.
        assertTrue(((RadioButton) next.settingsView.findViewById(R.id.radio_thin)).isChecked());
    }

    @Test
    public void chosenBackgroundIsKeptOverTheBandUntilSwitchedOff() throws Exception {
        // Choosing a background opens colorDialog, and tapping its color7 swatch must set the b7
        // drawable and b7_top status bar color, store the drawable id under colorIdKey and turn
        // backgroundSwitch on.
        touch(R.id.t_background_choose);
        assertTrue(MainActivity.colorDialog.isShowing());
        MainActivity.colorDialog.findViewById(R.id.color7).performClick();
        assertEquals(R.drawable.b7, drawable(MainActivity.rootLayout));
        assertEquals(ContextCompat.getColor(activity, R.color.b7_top), activity.getWindow().getStatusBarColor());
        assertEquals(R.drawable.b7, MainActivity.prefs.getInt(MainActivity.colorIdKey, 0));
        assertTrue(MainActivity.backgroundSwitch.isChecked());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // New weather on a new launch must not replace the chosen background with a band; once the
        // switch is off, the same 25-degree reading picks b4.
        MainActivity.updateDisplay(25f, 1013.25f, 40f, null, null, null);
        assertEquals(R.drawable.b7, drawable(MainActivity.rootLayout));
        touch(R.id.s_background);
        assertFalse(MainActivity.prefs.getBoolean(MainActivity.colorSetKey, true));
        MainActivity.updateDisplay(25f, 1013.25f, 40f, null, null, null);
        assertEquals(R.drawable.b4, drawable(MainActivity.rootLayout));
    }

    @Test
    public void animationsCheckboxStoresAndTogglesPanels() throws Exception {
        // Unchecking animations stores 0 and detaches topPanel; checking again stores 1 and puts
        // topPanel back in mainLayout.
        touch(R.id.c_background_anims);
        assertEquals(0, unit("anims"));
        assertNull(MainActivity.topPanel.getParent());
        touch(R.id.c_background_anims);
        assertEquals(1, unit("anims"));
        assertSame(MainActivity.mainLayout, MainActivity.topPanel.getParent());
    }

    @Test
    public void resetRecreatesWithDefaults() throws Exception {
        touch(R.id.radio_f);
        // Positions are changed straight in the database so that the reset can be seen undoing
        // them.
        MainActivity.database.updatePositions(0, "5", "5", "5", "5", "5", "5");
        // Reset recreates the activity: currentActivity becomes a new instance, and Celsius and
        // defaultX are back in both the statics and the stored row.
        touch(R.id.rel_reset_ind);
        assertTrue(MainActivity.currentActivity != activity);
        assertEquals(0, MainActivity.tempUnit);
        assertEquals(0, unit("temp_type"));
        assertEquals(MainActivity.defaultX, MainActivity.tempX, 0f);
    }

    @Test
    public void rateAndPremiumOpenStorePages() throws Exception {
        String page = "https://play.google.com/store/apps/details?id=com.examplesoft.real.time.thermometer.premium";
        // Both the rate row and the premium row must open the same store page with ACTION_VIEW.
        for (int id : new int[]{R.id.rel_rate_app, R.id.rel_premium}) {
            touch(id);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(page, intent.getDataString());
        }
    }

    @Test
    public void aboutOpensOverTheScreenAndBackClosesIt() throws Exception {
        // About sits in rel_anim_cont over the settings in rel_cont_top; the first back removes
        // only About, the second closes settings, and touching again reopens settings with its
        // view visible.
        touch(R.id.rel_about);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.rel_anim_cont) instanceof AboutFragment);
        activity.onBackPressed();
        StartApp.settle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.rel_anim_cont));
        activity.onBackPressed();
        StartApp.settle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.rel_cont_top));
        touch(R.id.radio_f);
        assertEquals(View.VISIBLE, activity.settingsView.getVisibility());
    }
}
