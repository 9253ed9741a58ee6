/*
 * Runs the weather, location and barometer flows against a local server that StartApp.serve starts
 * before each test and stop ends after it. The StartApp helpers give a location fix, answer the
 * permission request, feed sensor values and idle until a condition holds. Each expected text
 * follows from what the server returns for the place asked.
 */
package com.dorveren.real.time.thermometer.premium;

import android.app.Activity;
import android.hardware.Sensor;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.dorveren.real.time.thermometer.premium.StartApp.answerPermission;
import static com.dorveren.real.time.thermometer.premium.StartApp.idleUntil;
import static com.dorveren.real.time.thermometer.premium.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    WeatherServer server;
    /**
     * The application's LocationManager, whose Robolectric shadow switches providers on and off in
     * these tests.
     */
    LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);

    @Before
    public void serve() throws Exception {
        server = StartApp.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    static int drawable(android.view.View view) {
        // Returns the resource id a view's background was created from, so backgrounds can be
        // compared against R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void fetchedWeatherReplacesReadoutsAndPicksBand() throws Exception {
        // At 41.9, 12.5 the served reading shows as 25°, 48% and 14.7psi, psi being the default
        // pressure unit. The chart is now mainLayout's fourth child, and the temperature
        // placeholder is detached.
        MainActivity activity = launch(41.9, 12.5).get();
        assertEquals(MainActivity.chartView, MainActivity.mainLayout.getChildAt(3));
        assertFalse(MainActivity.temperatureView.isAttachedToWindow());
        assertEquals("25°", MainActivity.tempText.toString());
        assertEquals("48%", MainActivity.humidityText.toString());
        assertEquals("14.7psi", MainActivity.pressureText.toString());
        assertEquals(R.drawable.b4, drawable(MainActivity.rootLayout));
        assertEquals(ContextCompat.getColor(activity, R.color.b4_top), activity.getWindow().getStatusBarColor());

        // fetchWeather takes the coordinates as strings; the new place's -12° reading switches the
        // band to b0.
        activity.fetchWeather("59.91", "10.75");
        idleUntil(() -> MainActivity.tempText.toString().equals("-12°"));
        assertEquals(R.drawable.b0, drawable(MainActivity.rootLayout));
    }

    @Test
    public void refusedFetchShowsNoValueMark() throws Exception {
        // Latitude 95 lies past the valid range of ±90, so no values arrive: temperature and
        // pressure show -/- with their unit marks, and humidity shows it bare.
        launch(95, 12.5);
        assertEquals("-/-°", MainActivity.tempText.toString());
        assertEquals("-/-", MainActivity.humidityText.toString());
        assertEquals("-/-psi", MainActivity.pressureText.toString());
    }

    @Test
    public void deniedPermissionFetchesNothingAndIsNotAskedAgain() throws Exception {
        // The permission is denied while paused; after resume the request must not be repeated
        // (the last request is the same object), no chart is shown and no latitude is saved.
        StartApp.giveFix(41.9, 12.5);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Object asked = shadowOf(activity).getLastRequestedPermission();
        controller.pause();
        answerPermission(activity, false);
        controller.resume();
        StartApp.settle();
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertFalse(MainActivity.initialDataShown);
        assertFalse(MainActivity.prefs.contains(activity.latKey));
    }

    @Test
    public void settingsChangePromptsThenCancelUsesCachedFixAndOkAsksAgain() throws Exception {
        StartApp.giveFix(41.9, 12.5);
        // With GPS off, granting the permission leads to an intent sender request with code 5115,
        // the location settings prompt.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        answerPermission(activity, true);
        idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        assertEquals(5115, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // Cancelling with no saved place shows nothing.
        activity.onActivityResult(5115, Activity.RESULT_CANCELED, null);
        StartApp.settle();
        assertFalse(MainActivity.initialDataShown);

        // Once coordinates are saved in preferences, cancelling fetches weather for them, which
        // shows -12°.
        MainActivity.prefs.edit().putString(activity.latKey, "59.91").putString(activity.lngKey, "10.75").commit();
        activity.onActivityResult(5115, Activity.RESULT_CANCELED, null);
        idleUntil(() -> MainActivity.initialDataShown);
        assertEquals("-12°", MainActivity.tempText.toString());

        // With GPS back on, OK brings a new fix at 41.9, which shows 25° and overwrites the saved
        // latitude.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.pause();
        activity.onActivityResult(5115, Activity.RESULT_OK, null);
        controller.resume();
        idleUntil(() -> MainActivity.tempText.toString().equals("25°"));
        assertEquals("41.9", MainActivity.prefs.getString(activity.latKey, "lat"));
    }

    @Test
    public void settingsUnavailableToastsAndAsksNoMore() throws Exception {
        // With no GPS provider at all, the settings cannot be fixed: one toast shows
        // location_settings_inadequate, and a pause and resume must neither ask again nor toast
        // again.
        shadowOf(locationManager).removeProvider(LocationManager.GPS_PROVIDER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        answerPermission(controller.get(), true);
        idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(controller.get().getString(R.string.location_settings_inadequate), ShadowToast.getTextOfLatestToast());
        controller.pause().resume();
        StartApp.settle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void barometerKeepsItsReadingAndTurnsPanel() throws Exception {
        StartApp.addSensor(Sensor.TYPE_PRESSURE);
        StartApp.giveFix(51.51, -0.13);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A barometer reading before the fetch sets pressureReceived, so the fetched 11° is shown
        // while pressure stays at the sensor's 989 hPa, about 14.3 psi.
        StartApp.sendSensor(Sensor.TYPE_PRESSURE, 989.0f);
        assertTrue(activity.pressureReceived);
        answerPermission(activity, true);
        idleUntil(() -> MainActivity.initialDataShown);
        assertEquals("11°", MainActivity.tempText.toString());
        assertEquals("14.3psi", MainActivity.pressureText.toString());

        // A sensor reading of 1013.25 hPa, shown as 14.7 psi, turns the visible sun panel's
        // background to cloud.
        StartApp.sendSensor(Sensor.TYPE_PRESSURE, 1013.25f);
        assertEquals("14.7psi", MainActivity.pressureText.toString());
        assertTrue(SunView.sunLayoutView.isShown());
        assertEquals(R.drawable.cloud, drawable(SunView.sunLayoutView));

        // With currentHour set to 22 and a new fetch, the same 1013.25 reading turns the panel to
        // moon instead of cloud.
        activity.currentHour = 22;
        activity.fetchWeather("41.9", "12.5");
        idleUntil(() -> MainActivity.tempText.toString().equals("25°"));
        StartApp.sendSensor(Sensor.TYPE_PRESSURE, 1013.25f);
        assertEquals(R.drawable.moon, drawable(SunView.sunLayoutView));
    }

    @Test
    public void unitsAsDisplayed() {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.tempStatus = MainActivity.pressureStatus = MainActivity.humidityStatus = null;
        String[] temps = {"20°", "68°", "293"};
        String[] pressures = {"1,013hPa", "14.7psi", "760.0 mmHg"};
        // Each unit index picks its expected text: 0 is °C and hPa, 1 is °F and psi, 2 is K and
        // mmHg; humidity has no unit choice and shows 45%.
        for (int unit = 0; unit < 3; unit++) {
            MainActivity.tempUnit = unit;
            MainActivity.pressureUnit = unit;
            MainActivity.updateDisplay(20f, 1013.25f, 45f, null, null, null);
            assertEquals(temps[unit], MainActivity.tempText.toString());
            assertEquals(pressures[unit], MainActivity.pressureText.toString());
        }
        assertEquals("45%", MainActivity.humidityText.toString());
    }

    @Test
    public void panelsAnimateUnderChartOnlyWithAnimations() throws Exception {
        launch(41.9, 12.5);
        // With animations on, the top and bottom panels are mainLayout's first and third children,
        // below the chart, and the middle panel has moved from its start.
        assertEquals(MainActivity.topPanel, MainActivity.mainLayout.getChildAt(0));
        assertEquals(MainActivity.bottomPanel, MainActivity.mainLayout.getChildAt(2));
        assertNotEquals(0f, MainActivity.middlePanel.getTranslationY(), 0.1f);

        // With animsEnabled at 0, showing the chart again leaves a single child in mainLayout.
        MainActivity.animsEnabled = 0;
        MainActivity.showChartDelayed(0);
        StartApp.settle();
        assertEquals(1, MainActivity.mainLayout.getChildCount());
    }
}
