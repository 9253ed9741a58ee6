/*
 * Holds Robolectric tests of dragging readouts on the chart, keeping their places across launches,
 * sharing a screenshot, and the exit prompt on back. Each test builds MainActivity through an
 * ActivityController and calls StartApp.settle to let posted work finish. The ThermometerView and
 * MainActivity fields read here are static, so each assertion reads them right after the action it
 * checks.
 */
package com.dorveren.real.time.thermometer.premium;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DragShareExitTest {

    /**
     * setup runs create, start and resume; showChartDelayed(0) then asks for the chart without
     * waiting for weather, and settle lets it be added before chartView is touched.
     */
    static ActivityController<MainActivity> launchWithChart() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.showChartDelayed(0);
        StartApp.settle();
        return controller;
    }

    /**
     * Sends a DOWN and then one MOVE by dx, dy to chartView, both with the same timestamp and no
     * UP; the assertions expect the touched readout to shift by exactly dx, dy.
     */
    static void drag(float x, float y, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        MainActivity.chartView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        MainActivity.chartView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
    }

    @Test
    public void dragMovesOnlyTheTouchedReadout() throws Exception {
        launchWithChart();
        // Pressure and humidity places are relative: barOffsetX is added to tempOffsetX, and
        // humOffsetY to both Y offsets, so these sums are their places on screen.
        float tempX = ThermometerView.tempOffsetX;
        float barX = ThermometerView.tempOffsetX + ThermometerView.barOffsetX;
        float humY = ThermometerView.tempOffsetY + ThermometerView.barOffsetY + ThermometerView.humOffsetY;
        // Touching 5 pixels inside the temperature readout and moving 30, 40 must raise
        // tempOffsetX by exactly 30 while the sums for the other two stay equal, so their relative
        // offsets must drop by the same amount.
        drag(tempX + 5, ThermometerView.tempOffsetY + 5, 30, 40);
        assertEquals(tempX + 30, ThermometerView.tempOffsetX, 0f);
        assertEquals(barX, ThermometerView.tempOffsetX + ThermometerView.barOffsetX, 0f);
        assertEquals(humY, ThermometerView.tempOffsetY + ThermometerView.barOffsetY + ThermometerView.humOffsetY, 0f);

        // Grabbing 5 pixels inside the humidity layout's bottom-right corner and moving up 20
        // lowers its place by 20 and leaves the pressure X untouched.
        drag(ThermometerView.humOriginX + ThermometerView.humidityLayout.getWidth() - 5,
                ThermometerView.humOriginY + ThermometerView.humidityLayout.getHeight() - 5, 0, -20);
        assertEquals(humY - 20, ThermometerView.tempOffsetY + ThermometerView.barOffsetY + ThermometerView.humOffsetY, 0f);
        assertEquals(barX, ThermometerView.tempOffsetX + ThermometerView.barOffsetX, 0f);

        // A drag starting 2 pixels inside the screen's bottom-right corner is expected to hit no
        // readout: temperature keeps its +30, and humOriginY still equals the humY - 20 left by
        // the second drag.
        drag(MainActivity.screenWidth - 2, MainActivity.screenHeight - 2, -50, -50);
        assertEquals(tempX + 30, ThermometerView.tempOffsetX, 0f);
        assertEquals(humY - 20, ThermometerView.humOriginY, 0f);
    }

    @Test
    public void placesAreKeptForTheNextLaunch() throws Exception {
        ActivityController<MainActivity> controller = launchWithChart();
        // Starts 30, 100 pixels inside the pressure readout and moves it by 12, 34; its new origin
        // is then read back as barX, barY.
        drag(ThermometerView.barOriginX + 30, ThermometerView.barOriginY + 100, 12, 34);
        float barX = ThermometerView.barOriginX;
        float barY = ThermometerView.barOriginY;
        // After pause, row 0 of positions already holds the new y_pos_p, before any new launch
        // reads it.
        controller.pause();
        Cursor positions = MainActivity.database.getPositions(0);
        assertTrue(positions.moveToFirst());
        // The 0.01 tolerance covers the float value's round trip through the database.
        assertEquals(barY, positions.getFloat(positions.getColumnIndexOrThrow("y_pos_p")), 0.01f);

        // A new activity on the same database must load the place into MainActivity.pressureX and
        // draw the readout there again.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(barX, MainActivity.pressureX, 0.01f);
        assertEquals(barY, ThermometerView.barOriginY, 0.01f);
    }

    /**
     * Native graphics mode gives real bitmap drawing, so the captured window encodes to a
     * non-empty PNG.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareSendsPngOfTheWindow() throws Exception {
        MainActivity activity = launchWithChart().get();
        activity.shareButton.performClick();
        // The image is expected at images/image.png under the cache directory, the same path the
        // content URI below ends with.
        File image = new File(activity.getCacheDir(), "images/image.png");
        assertTrue(image.length() > 0);
        // The share goes through a chooser wrapping an ACTION_SEND intent; the receiving app may
        // read the stream only because FLAG_GRANT_READ_URI_PERMISSION is set.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.examplesoft.real.time.thermometer.premium.fileprovider/images/image.png", stream.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("image/png", send.getType());
        // Opening the URI through the ContentResolver shows the provider serves the file; a PNG
        // begins with one signature byte followed by the letters PNG, so bytes 1 to 3 are
        // compared.
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            byte[] header = new byte[4];
            assertEquals(4, in.read(header));
            assertEquals("PNG", new String(header, 1, 3, "US-ASCII"));
        }
    }

    /**
     * Calls onBackPressed directly and settles, so any dialog it shows is committed before
     * exitDialog looks it up.
     */
    static void back(MainActivity activity) throws Exception {
        activity.onBackPressed();
        StartApp.settle();
    }

    static DialogFragment exitDialog(MainActivity activity) {
        // Gives null when no fragment is registered under the exit_dialog tag.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("exit_dialog");
    }

    /**
     * button is one of the AlertDialog BUTTON constants; settling afterwards lets the click's
     * effects finish.
     */
    static void press(MainActivity activity, int button) throws Exception {
        ((AlertDialog) exitDialog(activity).getDialog()).getButton(button).performClick();
        StartApp.settle();
    }

    @Test
    public void exitDialogOnLaterLaunchesUntilRated() throws Exception {
        // The first launch gets no prompt on back; from the second launch on, the prompt appears
        // until the app is rated.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        back(first);
        assertNull(exitDialog(first));

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        back(second);
        // Pressing leave must finish the activity and store nothing, so the third launch still
        // asks.
        press(second, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());

        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        back(third);
        // Pressing rate stores the rating and starts a view intent for the store page built from
        // appPackage.
        press(third, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(third).getNextStartedActivity();
        assertNotNull(store);
        assertEquals("https://play.google.com/store/apps/details?id=" + MainActivity.appPackage, store.getDataString());

        // Once rated, a later launch shows no prompt on back.
        MainActivity fourth = Robolectric.buildActivity(MainActivity.class).setup().get();
        back(fourth);
        assertNull(exitDialog(fourth));
    }
}
