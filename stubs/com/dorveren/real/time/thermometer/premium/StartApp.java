package com.dorveren.real.time.thermometer.premium;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app here, where Robolectric hosts it, and plays the phone and the user, not the app:
 * the weather stand-in on 127.0.0.1 answers from stubs/places.csv, the device has a fix at
 * -Dlat/-Dlng (and a barometer reading -Dpressure when given), the user grants the location.
 * Prints the readouts and writes target/start.png. Run: mvn -q test -Dtest=StartApp -Dlat=41.9 -Dlng=12.5
 * Its helpers serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        WeatherServer server = serve();
        String pressure = System.getProperty("pressure");
        if (pressure != null) {
            addSensor(Sensor.TYPE_PRESSURE);
        }
        MainActivity activity = launch(Double.parseDouble(System.getProperty("lat", "41.9")),
                Double.parseDouble(System.getProperty("lng", "12.5"))).get();
        System.out.println("Intro dialog shown: " + (activity.getSupportFragmentManager().findFragmentByTag("dialog") != null));
        if (pressure != null) {
            sendSensor(Sensor.TYPE_PRESSURE, Float.parseFloat(pressure));
        }
        System.out.println("Temperature: " + MainActivity.tempText);
        System.out.println("Humidity: " + MainActivity.humidityText);
        System.out.println("Pressure: " + MainActivity.pressureText);
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
        server.stop();
    }

    /** Starts the weather stand-in on stubs/places.csv and points the app at it. */
    static WeatherServer serve() throws Exception {
        WeatherServer server = new WeatherServer(new String(Files.readAllBytes(Paths.get("stubs", "places.csv")), "UTF-8"));
        System.setProperty(WeatherTask.URL_KEY, server.url());
        return server;
    }

    /**
     * Gives the device a fix there, starts MainActivity, grants the location as the user would and
     * waits for the weather and the chart.
     */
    static ActivityController<MainActivity> launch(double lat, double lng) throws InterruptedException {
        giveFix(lat, lng);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        answerPermission(controller.get(), true);
        idleUntil(() -> MainActivity.initialDataShown);
        return controller;
    }

    /** The device's GPS fix. */
    static void giveFix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    static void addSensor(int type) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(type));
    }

    static void sendSensor(int type, float value) {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(new float[]{value}).build());
    }

    /** Answers the app's last permission request as the user would. */
    static void answerPermission(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Runs the main looper until done holds, or for ten seconds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        idle(done, 400);
    }

    /** Runs the main looper for half a second, for what should not happen. */
    static void settle() throws InterruptedException {
        idle(() -> false, 20);
    }

    /**
     * With 25 ms sleeps, 400 rounds give ten seconds and 20 rounds half a second, plus the time
     * spent idling. The final idle runs whatever was posted after the last check, even when done
     * is already true.
     */
    private static void idle(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
