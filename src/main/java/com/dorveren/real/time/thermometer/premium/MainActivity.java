/*
 * Runs the app's main screen, which shows temperature, pressure and humidity from device sensors
 * or from WeatherTask for the device's location, and lets the user pick units, font, background
 * and animations. onCreate wires the views, dialogs and listeners, loads unit and
 * indicator-position rows from SettingsDatabase, and reads flags from SharedPreferences. onResume
 * starts the location flow and registers the pressure listener; onPause saves the indicator
 * positions and stops both. Location goes through a permission request, a settings check and a
 * single fused fix, whose coordinates are saved before fetchWeather starts the weather task. Most
 * state is static so that the static updateDisplay, called from sensor events, settings listeners
 * and other classes, can rebuild the styled texts and pick the background from the current
 * readings and units.
 */
package com.dorveren.real.time.thermometer.premium;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Static fields outlive recreate() and rotation, so onCreate assigns again each one that must
 * reflect the new instance, such as currentActivity, database, prefs and initialDataShown.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * SharedPreferences keys under which the location callback stores the last fix as decimal
     * strings; onActivityResult reads them back when the user declines the location settings
     * change.
     */
    public String latKey = "lockeylat";
    public String lngKey = "lockeylng";

    /**
     * Set from the fused provider's cached location in onResume and from each live fix in the
     * location callback.
     */
    Location lastKnownLocation;
    ImageView shareButton;
    ImageView settingsButton;
    /**
     * Gates the location flow. It is set in onCreate and after a successful settings resolution.
     * It is cleared once updates are removed, on a permission denial, on a declined settings
     * change, and when a settings change is unavailable. removeLocationUpdates returns early while
     * it is false.
     */
    boolean locationRequested;
    boolean locationManagerReady;
    FusedLocationProviderClient fusedClient;
    private LocationSettingsRequest settingsRequest;
    SettingsClient settingsClient;
    /**
     * Built once in onCreate; createLocationRequest must run before buildSettingsRequest, which
     * copies this request into the settings check.
     */
    LocationRequest locationRequest;
    LocationCallback locationCallback;
    Location lastLocation;

    private SensorManager sensorManager;
    /**
     * Static so a new instance can close the previous instance's connection before opening its
     * own; every read and write here uses row id 0.
     */
    static SettingsDatabase database;
    boolean dialogShown;
    /**
     * Latest readings shared with the views: humidity in percent and pressure in hectopascals, as
     * the platform sensors report them, and temperature in degrees Celsius, which updateDisplay
     * converts to the chosen unit.
     */
    public static float humidity;
    public static float pressure;
    public static float currentTemp;
    /**
     * True when the user has fixed a background; updateDisplay then leaves the background alone
     * instead of choosing one by temperature.
     */
    static boolean backgroundEnabled;
    /**
     * Drawable resource id of the fixed background, restored from colorIdKey at startup.
     */
    static int selectedColorRes;
    /**
     * Comes from getPreferences, so every key below lives in this activity's own preference file.
     */
    static SharedPreferences prefs;
    /**
     * Lets the static methods reach resources and a Context; each new instance replaces it in
     * onCreate.
     */
    static Activity currentActivity;
    static Resources appResources;
    static SwitchCompat backgroundSwitch;
    /**
     * Package id appended to the store link opened by the rate row.
     */
    static String appPackage = "com.examplesoft.real.time.thermometer.premium";
    /**
     * colorSetKey records whether a fixed background is on; colorIdKey stores the drawable id that
     * color_click_handler saved.
     */
    static String colorSetKey = "mCl";
    static String colorIdKey = "mCsl";
    /**
     * Read from ratedKey at startup; while true, onBackPressed skips the exit dialog.
     */
    static boolean ratedFlag;
    static String ratedKey = "ratedkey";

    /**
     * One seventh of the screen height left after the temperature block; it is the default
     * vertical position of the temperature indicator.
     */
    static float rowSpacing;
    /**
     * Null when the device lacks that sensor type, because getDefaultSensor returns null then.
     */
    public static Sensor tempSensor;
    public static Sensor humiditySensor;
    public static Sensor pressureSensor;
    /**
     * 0 Celsius, 1 Fahrenheit, 2 Kelvin; also the child index of the matching button in
     * radio_temp.
     */
    static int tempUnit;
    /**
     * 0 hectopascal, 1 psi, 2 mmHg; also the child index of the matching button in radio_press.
     */
    static int pressureUnit;
    static float pressureY;

    /**
     * Animated SunView layers that updatePanels adds to or removes from mainLayout.
     */
    static SunView topPanel;
    static SunView middlePanel;

    /**
     * Hour of day, 0 to 23, taken once in onCreate; the pressure handler uses it to choose the
     * night image.
     */
    int currentHour;

    Calendar calendar;

    static Window statusWindow;

    static boolean exitDialogEnabled;
    static int screenHeight;
    static int screenWidth;
    /**
     * 1 shows the SunView panels and 0 hides them; stored in the anims column of units row 0.
     */
    static int animsEnabled;

    static SunView bottomPanel;
    /**
     * Pixel positions of the indicators. onCreate fills them with computed defaults and then
     * replaces them with any values saved in position row 0.
     */
    static float tempX;
    static float tempY;

    static float pressureX;
    static float humidityX;
    static float humidityY;
    /**
     * Last background chosen by temperature, kept alongside the layout change.
     */
    static int currentBackgroundRes;
    static float pressureOffset;
    static float defaultX;
    static float bottomY;
    static float centerX;

    static float sunY;

    static LinearLayout rootLayout;
    static RelativeLayout mainLayout;

    /**
     * pressureReceived is set on every pressure event; pressureActive decides whether such an
     * event also redraws.
     */
    boolean pressureReceived;
    boolean pressureActive;

    /**
     * Becomes true once showChartDelayed has put chartView on screen; the three-second check in
     * onCreate acts only while it is false.
     */
    static boolean initialDataShown;
    static TemperatureView temperatureView;
    static HumidityView humidityView;
    static BarometerView pressureView;
    static ThermometerView chartView;
    CheckBox animsCheckBox;

    static MyCustomTextView appNameView;

    /**
     * 0 normal and 1 thin, matching the child order of radio_font; stored in prefs, not in the
     * database.
     */
    static int fontStyle;

    /**
     * Read before onCreate marks the intro as seen, so it stays false for the whole first run and
     * keeps the exit dialog away on that run.
     */
    boolean infoShown;

    static boolean locationAcquired;

    static String fontKey = "fontkey";

    /**
     * Copies each reading into the static fields and redraws through updateDisplay. onResume
     * registers it for the pressure sensor, and onPause unregisters it from every sensor.
     */
    public class SensorListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[0] of a relative humidity event is the humidity in percent.
            if (event.sensor.getType() == Sensor.TYPE_RELATIVE_HUMIDITY) {
                MainActivity.humidity = event.values[0];
                MainActivity.updateDisplay(MainActivity.currentTemp, MainActivity.pressure, MainActivity.humidity, null, null, null);
            }
            if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
                MainActivity.pressure = event.values[0];
                pressureReceived = true;
                // Redraws only while pressureActive is set; pressureReceived is recorded either
                // way.
                if (pressureActive) {
                    MainActivity.updateDisplay(MainActivity.currentTemp, MainActivity.pressure, MainActivity.humidity, null, null, null);
                    // At 18 °C or below the sun panel shows clouds at any hour. Above that, it
                    // shows the moon from hour 20 through hour 7. For example, 25 °C at 22 h gives
                    // the moon, while 25 °C at 14 h leaves the image unchanged.
                    if (MainActivity.currentTemp <= 18) {
                        SunView.sunLayoutView.setBackgroundResource(R.drawable.cloud);
                    } else if (currentHour >= 20 || currentHour <= 7) {
                        SunView.sunLayoutView.setBackgroundResource(R.drawable.moon);
                    }
                }
            }
            // values[0] of an ambient temperature event is in degrees Celsius, the unit
            // updateDisplay expects.
            if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
                MainActivity.currentTemp = event.values[0];
                MainActivity.updateDisplay(MainActivity.currentTemp, MainActivity.pressure, MainActivity.humidity, null, null, null);
            }
        }

        /**
         * Accuracy changes are ignored; readings are used as delivered.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    SensorListener sensorListener;
    static Dialog colorDialog;
    View settingsView;

    /**
     * Status of each reading; updateDisplay shows a "-/-" placeholder when a field holds the
     * "error" string.
     */
    static String tempStatus;
    static String pressureStatus;
    static String humidityStatus;


    /**
     * Styled texts rebuilt by each updateDisplay call for the views to draw.
     */
    static Spannable tempText;
    static Spannable humidityText;
    static Spannable pressureText;

    /**
     * Percent format; onCreate fixes it to Locale.US with no decimals.
     */
    static NumberFormat percentFormat;


    /**
     * tempFormat prints whole numbers in the default locale; pressureFormat prints exactly one
     * decimal.
     */
    static NumberFormat tempFormat;
    static NumberFormat pressureFormat;

    /**
     * Wraps locationRequest into the request that checkLocationSettings tests in
     * requestLocationUpdates.
     */
    private void buildSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }

    /**
     * Only fine location is checked, the same permission requestLocationPermission asks for.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Handles a single fix: it stops updates at once, saves the coordinates to prefs, and starts
     * the weather fetch with them.
     */
    private void createLocationCallback() {

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // getLastLocation gives the most recent fix in the delivered batch.
                lastLocation = locationResult.getLastLocation();
                lastKnownLocation = lastLocation;

                locationAcquired = true;

                // Removing updates first keeps further fixes from starting more fetches; the later
                // call returns early because locationRequested is cleared once removal completes.
                removeLocationUpdates();
                SharedPreferences.Editor prefsEditor = prefs.edit();

                // Saved as strings by concatenation so that Double.valueOf can parse them back;
                // for example, a latitude of 48.85 is stored as "48.85".
                prefsEditor.putString(latKey, "" + lastLocation.getLatitude());
                prefsEditor.putString(lngKey, "" + lastLocation.getLongitude());
                // commit writes synchronously, so the coordinates are on disk before the fetch
                // starts.
                prefsEditor.commit();

                removeLocationUpdates();
                // Either branch starts the weather fetch with the coordinates of this fix.
                if (pressureSensor != null && sensorListener != null) {
                    fetchWeather(String.valueOf(lastLocation.getLatitude()),
                            String.valueOf(lastLocation.getLongitude()));
                } else {
                    fetchWeather(String.valueOf(lastLocation.getLatitude()),
                            String.valueOf(lastLocation.getLongitude()));
                }

            }
        };
    }

    /**
     * An interval of 2 ms and a fastest interval of 0 ask for high-accuracy fixes as often as the
     * provider allows; the callback stops updates after the first one.
     */
    private void createLocationRequest() {

        locationRequest = new LocationRequest();
        locationRequest.setInterval(2);
        locationRequest.setFastestInterval(0);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }


    /**
     * Runs on the Handler of the calling thread's Looper, so it must be called from a thread with
     * a Looper, such as the main thread.
     */
    public static void showChartDelayed(long millis) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clearing first means updatePanels finds every panel not shown and re-adds those
                // allowed; chartView is added last, so it is drawn on top of them.
                mainLayout.removeAllViews();
                updatePanels();
                mainLayout.addView(chartView);
                initialDataShown = true;
            }
        }, millis);
    }

    public static void requestLocationPermission() {
        // Request code 5464 is the value onRequestPermissionsResult matches.
        PermissionUtils.requestPermission((AppCompatActivity) currentActivity, 5464, Manifest.permission.ACCESS_FINE_LOCATION, false);
    }


    /**
     * The order matters: prefs and the database must exist before the layout reads them, and the
     * settings controls are bound before the saved background flag checks backgroundSwitch at the
     * end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the
        // translucent status flag cleared, which the next two lines do.
        statusWindow = getWindow();

        statusWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        statusWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Set at start so that onResume begins the permission and fix flow.
        locationRequested = true;
        fusedClient = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);

        createLocationRequest();
        createLocationCallback();
        buildSettingsRequest();

        appNameView = findViewById(R.id.t_app_name);

        // The intro appears only on the first launch; the flag is committed immediately, so it
        // stays marked even if the app closes while the dialog is open.
        prefs = getPreferences(Context.MODE_PRIVATE);
        infoShown = prefs.getBoolean("inf", false);
        if (!infoShown) {
            new IntroDialogFragment().show(getSupportFragmentManager(), "dialog");
            SharedPreferences.Editor prefTemp = prefs.edit();
            prefTemp.putBoolean("inf", true);
            prefTemp.commit();
        }
        // When nothing is saved, the font defaults to 0 (normal) and ratedFlag to false.
        fontStyle = prefs.getInt(fontKey, 0);
        ratedFlag = prefs.getBoolean(ratedKey, false);
        exitDialogEnabled = true;

        currentActivity = this;
        appResources = getResources();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        tempSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        humiditySensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        // A new screen starts without the chart, also after recreate().
        initialDataShown = false;

        // Fallback check: three seconds after creation, if WeatherTask reports data loaded and the
        // chart is not yet showing, the chart appears at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!initialDataShown && WeatherTask.loaded) {
                    showChartDelayed(0);
                }
            }
        }, 3000);

        // Closes the previous screen's instance, e.g. after a rotation or recreate().
        if (database != null) {
            database.close();
        }
        // Row 0 is read from this connection for positions and units below.
        database = new SettingsDatabase(this);
        database.open();


        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;

        int tempHeight = getResources().getDimensionPixelSize(R.dimen.lin_temp);
        int humHeight = getResources().getDimensionPixelSize(R.dimen.lin_hum);
        int pressHeight = getResources().getDimensionPixelSize(R.dimen.lin_bar);
        int sunHeight = getResources().getDimensionPixelSize(R.dimen.lin_sun);
        // Defaults come from the screen size in pixels. With a 1080×1920 screen and a 400 px
        // lin_temp, defaultX is 340 and rowSpacing is 217. Integer division drops the remainders
        // before the values go into the float fields.
        defaultX = (screenWidth - tempHeight) / 2;
        rowSpacing = (screenHeight - tempHeight) / 7;
        // Integer division gives a negative offset; for example, a 450 px barometer gives -50,
        // which starts it partly past the left edge.
        pressureOffset = -pressHeight / 9;
        // With the numbers above, sunY is 400 + 217 - 160 = 457.
        sunY = (float) (tempHeight + rowSpacing - tempHeight / 2.5);
        centerX = screenWidth / 2;
        // One and a half indicator heights above the bottom; for example, 1920 - 300 - 150 = 1470
        // for a 300 px humidity block.
        bottomY = (screenHeight - humHeight) - (humHeight / 2);
        tempY = rowSpacing;
        tempX = defaultX;
        humidityX = centerX;
        humidityY = bottomY;
        pressureY = sunY;
        pressureX = pressureOffset;


        // Splits the width left beside the sun block into fifths. For example, 1080 - 200 = 880
        // gives 176 px for the side panels and 704 px for the main ones.
        int sideSunWidth = (screenWidth - sunHeight) / 5;
        int mainSunWidth = ((screenWidth - sunHeight) / 5) * 4;

        database.close();
        database = new SettingsDatabase(this);
        database.open();
        // Row 0 holds the saved positions. When it is missing, a row of zeros is inserted, and the
        // computed defaults above stay in effect for this run.
        Cursor posCursor = database.getPositions(0);

        if (posCursor.moveToFirst()) {
            tempX = posCursor.getFloat(posCursor.getColumnIndexOrThrow("x_pos_t"));
            tempY = posCursor.getFloat(posCursor.getColumnIndexOrThrow("y_pos_t"));


            pressureX = posCursor.getFloat(posCursor.getColumnIndexOrThrow("x_pos_p"));
            pressureY = posCursor.getFloat(posCursor.getColumnIndexOrThrow("y_pos_p"));


            humidityX = posCursor.getFloat(posCursor.getColumnIndexOrThrow("x_pos_h"));
            humidityY = posCursor.getFloat(posCursor.getColumnIndexOrThrow("y_pos_h"));
        } else {
            database.insertPositions(0, String.valueOf(0), String.valueOf(0), String.valueOf(0),
                    String.valueOf(0), String.valueOf(0), String.valueOf(0));
        }
        posCursor.close();

        rootLayout = findViewById(R.id.global_layout);

        mainLayout = findViewById(R.id.rel_main);
        settingsButton = findViewById(R.id.img_settings);
        shareButton = findViewById(R.id.img_share);

        // Whole degrees in the default locale; 23.6 prints as "24".
        tempFormat = NumberFormat.getInstance(Locale.getDefault());
        tempFormat.setMaximumFractionDigits(0);
        tempFormat.setMinimumFractionDigits(0);

        // Locale.US places the percent sign after the digits, which the index checks on the
        // humidity text in updateDisplay rely on.
        percentFormat = NumberFormat.getPercentInstance(Locale.US);
        percentFormat.setMaximumFractionDigits(0);
        percentFormat.setMinimumFractionDigits(0);

        // One fixed decimal; 14.696 prints as "14.7".
        pressureFormat = NumberFormat.getInstance(Locale.getDefault());
        pressureFormat.setMaximumFractionDigits(1);
        pressureFormat.setMinimumFractionDigits(1);

        // Each SunView gets a width and a height scaled from the screen height, for example 1.5
        // and 1.75 times the screen height for the middle and bottom panels.
        topPanel = new SunView(this, sideSunWidth, screenHeight);
        middlePanel = new SunView(this, mainSunWidth, screenHeight * 3 / 2);
        bottomPanel = new SunView(this, sideSunWidth, screenHeight * 7 / 4);
        SunView bottom2 = new SunView(this, mainSunWidth, screenHeight * 10 / 4);


        // The indicator views are placed first; showChartDelayed later clears mainLayout and puts
        // chartView there instead.
        temperatureView = new TemperatureView(this);
        humidityView = new HumidityView(this);
        pressureView = new BarometerView(this);
        mainLayout.addView(temperatureView);
        mainLayout.addView(humidityView);
        mainLayout.addView(pressureView);
        chartView = new ThermometerView(this);

        sensorListener = new SensorListener();
        calendar = Calendar.getInstance();
        currentHour = calendar.get(Calendar.HOUR_OF_DAY);

        settingsView = getLayoutInflater().inflate(R.layout.settings_fragment_layout, null);

        final Dialog settingsDialog = new Dialog(this);
        // requestFeature must be called before setContentView, which is why it comes first for
        // both dialogs.
        settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        settingsDialog.setContentView(settingsView);
        settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final View colorView = getLayoutInflater().inflate(R.layout.color_select_layout, null);
        colorDialog = new Dialog(this);
        colorDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        colorDialog.setContentView(colorView);
        colorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        colorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
            }
        });


        // SettingsFragment is added over rel_cont_top on the back stack, so Back pops it before
        // the exit logic in onBackPressed runs.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                Fragment settingsFragment = new SettingsFragment();
                ft.add(R.id.rel_cont_top, settingsFragment, null);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View shareView = rootLayout.getRootView();

                Bitmap bitmap;
                // The snapshot of the whole window is taken while the drawing cache is on, and the
                // cache is turned off right after.
                shareView.setDrawingCacheEnabled(true);
                bitmap = Bitmap.createBitmap(shareView.getDrawingCache());
                shareView.setDrawingCacheEnabled(false);
                // Each share overwrites cache/images/image.png. On an IOException, the trace is
                // printed and the code still goes on to share that path.
                try {
                    File root = new File(getCacheDir(), "images");
                    root.mkdirs();
                    FileOutputStream fout = new FileOutputStream(root + "/image.png");
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                File root = new File(getCacheDir(), "images");
                File f = new File(root, "image.png");
                // The authority must match a FileProvider declared for the app with a path
                // covering cache/images; otherwise getUriForFile throws IllegalArgumentException.
                Uri contentUri = FileProvider.getUriForFile(MainActivity.this, "com.examplesoft.real.time.thermometer.premium.fileprovider", f);

                if (contentUri != null) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // The read grant lets the chosen app open the content Uri without storage
                    // permission.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The MIME type comes from the provider, which derives it from the .png
                    // extension.
                    shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                }
            }
        });
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A lowercase two-letter SIM country code, or empty without a SIM; it is used only when no
        // units row exists yet.
        String countryCode = tm.getSimCountryIso();

        // Units row 0 holds the temperature unit, pressure unit and animation flag.
        Cursor unitsCursor = database.getUnits(0);

        if (unitsCursor.moveToFirst()) {
            tempUnit = unitsCursor.getInt(unitsCursor.getColumnIndexOrThrow("temp_type"));
            pressureUnit = unitsCursor.getInt(unitsCursor.getColumnIndexOrThrow("press_type"));
            animsEnabled = unitsCursor.getInt(unitsCursor.getColumnIndexOrThrow("anims"));
        } else {
            // First-run defaults: a "us" SIM gets Fahrenheit, any other gets Celsius, and both get
            // psi with animations on; the row is saved so later launches read it.
            if (countryCode.equalsIgnoreCase("us")) {
                tempUnit = 1;
                pressureUnit = 1;
                animsEnabled = 1;
                database.insertUnits(0, tempUnit, pressureUnit, animsEnabled);
            } else {
                tempUnit = 0;
                pressureUnit = 1;
                animsEnabled = 1;
                database.insertUnits(0, tempUnit, pressureUnit, animsEnabled);
            }
        }
        unitsCursor.close();

        RadioGroup tempUnitsGroup = settingsView.findViewById(R.id.radio_temp);

        // getChildAt(tempUnit) requires the group's children to be in code order, Celsius,
        // Fahrenheit, Kelvin, and tempUnit to be 0 to 2.
        tempUnitsGroup.check(tempUnitsGroup.getChildAt(tempUnit).getId());
        tempUnitsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Each case saves the unit to row 0, updates the static field, and redraws at once
                // with the current readings.
                switch (i) {
                    case R.id.radio_c:
                        database.updateTempUnit(0, 0);
                        tempUnit = 0;
                        updateDisplay(currentTemp, pressure, humidity, null, null, null);
                        break;
                    case R.id.radio_f:
                        database.updateTempUnit(0, 1);
                        tempUnit = 1;
                        updateDisplay(currentTemp, pressure, humidity, null, null, null);
                        break;
                    case R.id.radio_k:
                        database.updateTempUnit(0, 2);
                        tempUnit = 2;
                        updateDisplay(currentTemp, pressure, humidity, null, null, null);
                        break;
                }
            }
        });

        RadioGroup pressureUnitsGroup = settingsView.findViewById(R.id.radio_press);
        // The same rule applies to the pressure buttons: their child order must be hectopascal,
        // psi, mmHg.
        pressureUnitsGroup.check(pressureUnitsGroup.getChildAt(pressureUnit).getId());
        pressureUnitsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.radio_hpa:
                        database.updatePressureUnit(0, 0);
                        pressureUnit = 0;
                        updateDisplay(currentTemp, pressure, humidity, null, null, null);
                        break;
                    case R.id.radio_psi:
                        database.updatePressureUnit(0, 1);
                        pressureUnit = 1;
                        updateDisplay(currentTemp, pressure, humidity, null, null, null);
                        break;
                    case R.id.radio_mmHg:
                        database.updatePressureUnit(0, 2);
                        pressureUnit = 2;
                        updateDisplay(currentTemp, pressure, humidity, null, null, null);
                        break;
                }
            }
        });


        RadioGroup fontGroup = settingsView.findViewById(R.id.radio_font);

        fontGroup.check(fontGroup.getChildAt(fontStyle).getId());
        // The font choice goes to prefs under fontKey; the redraw picks up the new style right
        // away.
        fontGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.radio_normal:

                        SharedPreferences.Editor prefTemp = prefs.edit();
                        prefTemp.putInt(fontKey, 0);
                        prefTemp.commit();
                        fontStyle = 0;
                        updateDisplay(currentTemp, pressure, humidity, null, null, null);
                        break;
                    case R.id.radio_thin:
                        prefTemp = prefs.edit();
                        prefTemp.putInt(fontKey, 1);
                        prefTemp.commit();
                        fontStyle = 1;
                        updateDisplay(currentTemp, pressure, humidity, null, null, null);
                        break;
                }
            }
        });
        TextView chooseTextView = settingsView.findViewById(R.id.t_background_choose);
        chooseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorDialog.show();
            }
        });
        backgroundSwitch = settingsView.findViewById(R.id.s_background);
        backgroundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Set before the redraw below, so updateDisplay keeps the chosen background
                // instead of replacing it by temperature.
                backgroundEnabled = isChecked;

                if (isChecked) {
                    colorDialog.show();
                    settingsDialog.dismiss();
                    updateDisplay(currentTemp, pressure, humidity, null, null, null);
                } else {
                    // Turning off clears only the saved flag. The background stays until the next
                    // updateDisplay, which sees backgroundEnabled false and picks the temperature
                    // background.
                    SharedPreferences.Editor prefTemp = prefs.edit();
                    prefTemp.putBoolean(colorSetKey, false);
                    prefTemp.commit();

                }

            }
        });
        animsCheckBox = settingsView.findViewById(R.id.c_background_anims);
        // The saved state is applied before the listener is attached, so this setChecked does not
        // write to the database.
        if (animsEnabled == 1) {
            animsCheckBox.setChecked(true);
        } else {
            animsCheckBox.setChecked(false);
        }
        animsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each branch saves the flag, updates animsEnabled, and lets updatePanels add or
                // remove the SunView layers.
                if (isChecked) {
                    database.updateAnims(0, 1);
                    animsEnabled = 1;
                    updatePanels();
                } else {
                    database.updateAnims(0, 0);
                    animsEnabled = 0;
                    updatePanels();
                }
            }
        });


        RelativeLayout rateButton = settingsView.findViewById(R.id.rel_rate_app);
        // Opens the store page for appPackage; when no app can open the link,
        // ActivityNotFoundException is caught and nothing happens.
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
                } catch (ActivityNotFoundException anfe) {

                }
            }
        });
        RelativeLayout restoreDefault = settingsView.findViewById(R.id.rel_reset_ind);
        // Reopens the database, resets its stored rows, and recreates the activity, so onCreate
        // rebuilds the screen and inserts default rows where none remain.
        restoreDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                database.close();
                database = new SettingsDatabase(MainActivity.this);
                database.open();
                database.reset();
                MainActivity.this.recreate();
                settingsDialog.dismiss();
            }
        });
        RelativeLayout premiumButton = settingsView.findViewById(R.id.rel_premium);
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.examplesoft.real.time.thermometer.premium")));
                } catch (ActivityNotFoundException anfe) {

                }
            }
        });
        RelativeLayout about = settingsView.findViewById(R.id.rel_about);
        // AboutFragment goes over rel_anim_cont on the back stack, and the settings dialog is
        // closed.
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                Fragment aboutFragment = new AboutFragment();
                ft.add(R.id.rel_anim_cont, aboutFragment, null);
                ft.addToBackStack(null);
                ft.commit();
                settingsDialog.dismiss();
            }
        });

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManagerReady = true;
        // Restores a fixed background. Because backgroundEnabled is already true, setChecked fires
        // the switch listener, which opens colorDialog and redraws without touching the
        // background; the dismiss right after closes that dialog again.
        backgroundEnabled = prefs.getBoolean(colorSetKey, false);
        if (backgroundEnabled) {
            selectedColorRes = prefs.getInt(colorIdKey, 0);
            rootLayout.setBackgroundResource(selectedColorRes);
            backgroundSwitch.setChecked(true);
            colorDialog.dismiss();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 5115 is the code passed to startResolutionForResult in requestLocationUpdates.
            case 5115:
                switch (resultCode) {
                    case Activity.RESULT_OK:

                        // The activity resumes after this callback, and with the flag set onResume
                        // starts the updates again.
                        locationRequested = true;
                        break;
                    case Activity.RESULT_CANCELED:
                        // User chose not to make required location settings changes.
                        String latString = prefs.getString(latKey, "lat");
                        String lngString = prefs.getString(lngKey, "lng");
                        // The defaults "lat" and "lng" mark a missing saved fix; the fetch runs
                        // only when both strings hold stored coordinates.
                        if (!latString.equalsIgnoreCase("lat") && !lngString.equalsIgnoreCase("lng")) {
                            fetchWeather(latString, lngString);
                        }
                        // Cleared so that onResume does not ask for location again.
                        locationRequested = false;
                        break;
                }
                break;

        }
    }

    /**
     * Double.valueOf parses the coordinate strings, so a non-numeric string throws
     * NumberFormatException before the task starts.
     */
    public void fetchWeather(String latString, String lngString) {
        WeatherTask task = new WeatherTask(MainActivity.this,
                Double.valueOf(latString), Double.valueOf(lngString));
        task.execute();

        if (locationManagerReady) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Receives the tapped swatch view: each id colorN maps to drawable bN and status bar colour
     * bN_top, and any other id falls back to b2.
     */
    public void color_click_handler(View view) {
        int backgroundId;
        switch (view.getId()) {
            case R.id.color0:
                backgroundId = R.drawable.b0;
                rootLayout.setBackgroundResource(backgroundId);
                // setStatusBarColor exists from API 21, so older devices change only the
                // background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(this, R.color.b0_top));
                }
                break;
            case R.id.color1:
                backgroundId = R.drawable.b1;
                rootLayout.setBackgroundResource(backgroundId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(this, R.color.b1_top));
                }
                break;
            case R.id.color2:
                backgroundId = R.drawable.b2;
                rootLayout.setBackgroundResource(backgroundId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(this, R.color.b2_top));
                }
                break;
            case R.id.color3:
                backgroundId = R.drawable.b3;
                rootLayout.setBackgroundResource(backgroundId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(this, R.color.b3_top));
                }
                break;
            case R.id.color4:
                backgroundId = R.drawable.b4;
                rootLayout.setBackgroundResource(backgroundId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(this, R.color.b4_top));
                }
                break;
            case R.id.color5:
                backgroundId = R.drawable.b5;
                rootLayout.setBackgroundResource(backgroundId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(this, R.color.b5_top));
                }
                break;
            case R.id.color6:
                backgroundId = R.drawable.b6;
                rootLayout.setBackgroundResource(backgroundId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(this, R.color.b6_top));
                }
                break;
            case R.id.color7:
                backgroundId = R.drawable.b7;
                rootLayout.setBackgroundResource(backgroundId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(this, R.color.b7_top));
                }
                break;
            case R.id.color8:
                backgroundId = R.drawable.b8;
                rootLayout.setBackgroundResource(backgroundId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(this, R.color.b8_top));
                }
                break;
            case R.id.color9:
                backgroundId = R.drawable.b9;
                rootLayout.setBackgroundResource(backgroundId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(this, R.color.b9_top));
                }
                break;
            case R.id.color10:
                backgroundId = R.drawable.b10;
                rootLayout.setBackgroundResource(backgroundId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(this, R.color.b10_top));
                }
                break;
            case R.id.color11:
                backgroundId = R.drawable.b11;
                rootLayout.setBackgroundResource(backgroundId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(this, R.color.b11_top));
                }
                break;
            default:
                backgroundId = R.drawable.b2;
                rootLayout.setBackgroundResource(backgroundId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(this, R.color.b2_top));
                }
                break;
        }
        // The flag and the drawable id are saved together, so onCreate can restore both on the
        // next launch.
        SharedPreferences.Editor prefTemp = prefs.edit();
        prefTemp.putBoolean(colorSetKey, true);
        selectedColorRes = backgroundId;
        prefTemp.putInt(colorIdKey, backgroundId);
        prefTemp.commit();
        // Turning the switch on fires its listener, which sets backgroundEnabled, shows
        // colorDialog, closes the settings dialog and redraws; when it is already on, nothing more
        // happens.
        if (!backgroundSwitch.isChecked()) {
            backgroundSwitch.setChecked(true);
        }
    }

    /**
     * isShown decides each panel: with animations on, a panel not shown is added; with them off, a
     * shown panel is removed.
     */
    public static void updatePanels() {
        if (animsEnabled == 1) {
            if (!topPanel.isShown()) {
                mainLayout.addView(topPanel);
            }
            if (!middlePanel.isShown()) {
                mainLayout.addView(middlePanel);
            }
            if (!bottomPanel.isShown()) {
                mainLayout.addView(bottomPanel);
            }

        } else {
            if (topPanel.isShown()) {
                mainLayout.removeView(topPanel);
            }
            if (middlePanel.isShown()) {
                mainLayout.removeView(middlePanel);
            }
            if (bottomPanel.isShown()) {
                mainLayout.removeView(bottomPanel);
            }
        }
    }

    /**
     * Static so that sensor events, settings listeners and other classes can call it. It needs
     * currentActivity, the formats, rootLayout, statusWindow and chartView from onCreate. The
     * three status parameters shadow the static fields of the same name, and the error checks
     * below read the fields.
     */
    public static void updateDisplay(float tempCelsius, float pressure, float humidity, String tempStatus, String pressureStatus, String humidityStatus) {

        // For example, 25 °C gives 77.0 °F and 298.15 K.
        double tempFh = (tempCelsius * 1.8) + 32;

        double tempKelvin = tempCelsius + 273.15;

        // Title-cases each whitespace-separated word of humidityStatus into builder, for example
        // "light rain" to "Light Rain"; strings of one character are skipped.
        if (humidityStatus != null) {
            StringBuilder builder = new StringBuilder(humidityStatus.length());

            if (humidityStatus.length() > 1) {
                String[] words = humidityStatus.split("\\s");

                for (int i = 0, length = words.length; i < length; i++) {

                    if (i > 0) {
                        builder.append(" ");
                    }

                    builder.append(Character.toUpperCase(words[i].charAt(0))).append(words[i].substring(1));
                }
            }
        }


        Resources res = currentActivity.getResources();
        // The degree sign is the last character, so both spans on the last position enlarge it to
        // 75 dip and raise it; 21.6 °C prints as "22°".
        if (tempUnit == 0) {
            String tempString = tempFormat.format(tempCelsius) + res.getString(R.string.degree_sign);

            // Tests the static field MainActivity.tempStatus, not the parameter, and replaces the
            // number with a placeholder.
            if (MainActivity.tempStatus == "error") {
                tempString = "-/-" + res.getString(R.string.degree_sign);
            }
            tempText = new SpannableString(tempString);
            tempText.setSpan(new AbsoluteSizeSpan(75, true), tempString.length() - 1, tempString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tempText.setSpan(new SuperscriptSpan(), tempString.length() - 1, tempString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            appResources.getString(R.string.celsius);

        } else if (tempUnit == 1) {
            // 21.6 °C becomes 70.88 °F and prints as "71°".
            String tempString = tempFormat.format(tempFh) + res.getString(R.string.degree_sign);


            if (MainActivity.tempStatus == "error") {
                tempString = "-/-" + res.getString(R.string.degree_sign);
            }
            tempText = new SpannableString(tempString);
            tempText.setSpan(new AbsoluteSizeSpan(75, true), tempString.length() - 1, tempString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tempText.setSpan(new SuperscriptSpan(), tempString.length() - 1, tempString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            appResources.getString(R.string.fahrenheit);

        } else if (tempUnit == 2) {
            // Kelvin has no degree sign, so the whole text is set at 70 dip; 21.6 °C becomes
            // 294.75 K and prints as "295".
            String tempString = tempFormat.format(tempKelvin);

            if (MainActivity.tempStatus == "error") {
                tempString = "-/-" + res.getString(R.string.degree_sign);
            }
            tempText = new SpannableString(tempString);
            tempText.setSpan(new AbsoluteSizeSpan(70, true), 0, tempString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            appResources.getString(R.string.kelvin);
        }


        if (pressureUnit == 0) {
            // Uses a fresh default-locale format with no decimals and default grouping; in a US
            // locale, 1013.25 prints as "1,013". The last three characters of the text are then
            // set at 20 dip.
            BigDecimal bd = new BigDecimal(pressure);

            NumberFormat df = NumberFormat.getInstance();
            df.setMinimumFractionDigits(0);
            df.setMaximumFractionDigits(0);
            String pressureString = df.format(bd) + res.getString(R.string.hpa);

            if (MainActivity.pressureStatus == "error") {
                pressureString = "-/-" + res.getString(R.string.hpa);
            }
            pressureText = new SpannableString(pressureString);
            pressureText.setSpan(new AbsoluteSizeSpan(60, true), 0, pressureString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pressureText.setSpan(new AbsoluteSizeSpan(20, true), pressureString.length() - 3, pressureString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else if (pressureUnit == 1) {
            // Converts hectopascals to psi. A BigDecimal of the float is its exact binary value,
            // and MathContext.UNLIMITED keeps every digit, so rounding happens only in
            // pressureFormat: 1013.25 hPa gives about 14.696, shown as "14.7".
            BigDecimal bd = new BigDecimal(pressure).multiply(new BigDecimal(0.014503773773022), MathContext.UNLIMITED);

            String pressureString = pressureFormat.format(bd) + res.getString(R.string.psi);

            if (MainActivity.pressureStatus == "error") {
                pressureString = "-/-" + res.getString(R.string.psi);
            }
            pressureText = new SpannableString(pressureString);


            // In this unit, only the last three characters get a size span.
            pressureText.setSpan(new AbsoluteSizeSpan(20, true), pressureString.length() - 3, pressureString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else if (pressureUnit == 2) {
            // Converts hectopascals to mmHg: 1013.25 hPa gives about 760.0.
            BigDecimal bd = new BigDecimal(pressure).multiply(new BigDecimal(0.75006157818041), MathContext.UNLIMITED);

            // The inserted space lets indexOf(" ") find where the unit starts for the smaller
            // span.
            String pressureString = pressureFormat.format(bd) + " " + res.getString(R.string.mmhg);

            if (MainActivity.pressureStatus == "error") {
                pressureString = "-/-" + res.getString(R.string.mmhg);
            }
            pressureText = new SpannableString(pressureString);
            pressureText.setSpan(new AbsoluteSizeSpan(60, true), 0, pressureString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // getDisplayLanguage names the language in the default locale's own language, so this
            // matches when the device language is Russian; that locale gets a 10 dip unit and all
            // others get 15 dip.
            String currentLanguage = Locale.getDefault().getDisplayLanguage();
            if (currentLanguage.equalsIgnoreCase("русский")) {
                pressureText.setSpan(new AbsoluteSizeSpan(10, true), pressureString.indexOf(" "), pressureString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                pressureText.setSpan(new AbsoluteSizeSpan(15, true), pressureString.indexOf(" "), pressureString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }


        // Humidity is in percent, so it is divided by 100 for the percent format: 55.3 becomes
        // 0.553 and prints as "55%".
        String percentString = percentFormat.format(humidity / 100f);

        if (MainActivity.humidityStatus == "error") {
            percentString = "-/-";
        }


        humidityText = new SpannableString(percentString);
        // At index 3, as in "100%", the 20 dip span starts one character earlier and covers "0%".
        // Otherwise only the sign shrinks, and "-/-" has no sign, so it gets no span.
        if (percentString.indexOf("%") == 3) {
            humidityText.setSpan(new AbsoluteSizeSpan(20, true), percentString.indexOf("%") - 1, percentString.indexOf("%") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (percentString.indexOf("%") != -1) {
            humidityText.setSpan(new AbsoluteSizeSpan(20, true), percentString.indexOf("%"), percentString.indexOf("%") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        // Each 10-degree band from -10 up to 40 has its own background and status bar colour, and
        // everything below -10 uses b0; 25 °C gives b4, 35 gives b5 and -15 gives b0. A NaN
        // reading matches no branch and leaves the background unchanged.
        if (!backgroundEnabled) {
            if (tempCelsius >= 40) {
                rootLayout.setBackgroundResource(R.drawable.b6);
                currentBackgroundRes = R.drawable.b6;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(currentActivity, R.color.b6_top));
                }
            } else if (tempCelsius >= 30 && tempCelsius < 40) {
                rootLayout.setBackgroundResource(R.drawable.b5);
                currentBackgroundRes = R.drawable.b5;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(currentActivity, R.color.b5_top));
                }
            } else if (tempCelsius >= 20 && tempCelsius < 30) {
                rootLayout.setBackgroundResource(R.drawable.b4);
                currentBackgroundRes = R.drawable.b4;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(currentActivity, R.color.b4_top));
                }
            } else if (tempCelsius >= 10 && tempCelsius < 20) {
                rootLayout.setBackgroundResource(R.drawable.b3);
                currentBackgroundRes = R.drawable.b3;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(currentActivity, R.color.b3_top));
                }
            } else if (tempCelsius >= 0 && tempCelsius < 10) {
                rootLayout.setBackgroundResource(R.drawable.b2);
                currentBackgroundRes = R.drawable.b2;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(currentActivity, R.color.b2_top));
                }
            } else if (tempCelsius >= -10 && tempCelsius < 0) {
                rootLayout.setBackgroundResource(R.drawable.b1);
                currentBackgroundRes = R.drawable.b1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(currentActivity, R.color.b1_top));
                }
            } else if (tempCelsius >= -20 && tempCelsius < -10) {
                rootLayout.setBackgroundResource(R.drawable.b0);
                currentBackgroundRes = R.drawable.b0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(currentActivity, R.color.b0_top));
                }
            } else if (tempCelsius < -20) {
                rootLayout.setBackgroundResource(R.drawable.b0);
                currentBackgroundRes = R.drawable.b0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow.setStatusBarColor(ContextCompat.getColor(currentActivity, R.color.b0_top));
                }
            }
        }
        // Schedules a redraw of chartView after the static texts are rebuilt.
        chartView.invalidate();
    }


    @Override
    public void onBackPressed() {
        // The exit dialog is considered only at the task root with an empty fragment back stack;
        // open fragments are popped by the default handling first.
        if (this.isTaskRoot()) {

            FragmentManager fm = this.getSupportFragmentManager();
            if (fm.getBackStackEntryCount() <= 0) {

                // On the first launch infoShown is still false, so Back exits without the dialog;
                // later launches show it until the rated flag is set or dialogShown is true.
                if (exitDialogEnabled && infoShown && !ratedFlag && !dialogShown) {
                    new ExitDialog().show(getSupportFragmentManager(), "exit_dialog");
                } else {
                    super.onBackPressed();
                }
            } else {

                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without adding any items.
        return true;
    }


    private void removeLocationUpdates() {
        // Returns early once updates have been removed, so repeated calls from the callback and
        // onPause make no extra requests.
        if (!locationRequested) return;
        Task<Void> task = fusedClient.removeLocationUpdates(locationCallback);
        task.addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // OnComplete runs on success and on failure, so the flag is cleared either way.
                locationRequested = false;
            }
        });
    }

    private void requestLocationUpdates() {
        // Checks the device location settings against settingsRequest before asking for updates.
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(settingsRequest);
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse response) {

                // The success listener runs on the main thread, so Looper.myLooper() delivers the
                // location callbacks there.
                fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

            }
        });
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failures of the settings check are treated as ApiException to read the status
                // code.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    // Shows the system dialog that can turn location on; its answer arrives in
                    // onActivityResult under 5115, and a SendIntentException is ignored.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {

                            ResolvableApiException rae = (ResolvableApiException) e;
                            rae.startResolutionForResult(MainActivity.this, 5115);
                        } catch (IntentSender.SendIntentException sie) {
                        }
                        break;
                    // The settings cannot be fixed from here, so a toast explains this and the
                    // flag stops further attempts on resume.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        String errorMessage = MainActivity.this.getResources().getString(R.string.location_settings_inadequate);

                        Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        locationRequested = false;
                }
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Must match the code used in requestLocationPermission. Only a grant starts location
            // updates, and a denial leaves the screen without a fix and stops the asking.
            case 5464:
                // An empty grantResults array, which happens when the request is interrupted,
                // counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    requestLocationUpdates();

                } else {
                    locationRequested = false;
                }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fix, or the permission for it, is requested only while locationRequested is set. With
        // the flag cleared, nothing is requested.
        if (locationRequested && hasLocationPermission()) {
            requestLocationUpdates();
            // The cached fix is only stored here and does not start a fetch; weather waits for the
            // live fix from the callback.
            Task<Location> task = fusedClient.getLastLocation();
            task.addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        lastKnownLocation = location;

                    }
                }
            });
            task.addOnFailureListener(new OnFailureListener() {

                @Override
                public void onFailure(Exception e) {

                }
            });
        } else if (locationRequested) {
            requestLocationPermission();
        }
        // SENSOR_DELAY_NORMAL is used, and only the pressure sensor is registered here.
        if (pressureSensor != null && sensorListener != null) {
            sensorManager.registerListener(sensorListener, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the listener from every sensor so that no readings arrive while paused.
        sensorManager.unregisterListener(sensorListener);
        // Saves the positions that ThermometerView holds in its static fields into row 0 as
        // strings, in the order onCreate reads them back: temperature, pressure, humidity.
        database.updatePositions(0, String.valueOf(ThermometerView.tempOffsetX), String.valueOf(ThermometerView.tempOffsetY),
                String.valueOf(ThermometerView.barOriginX), String.valueOf(ThermometerView.barOriginY)
                , String.valueOf(ThermometerView.humOriginX), String.valueOf(ThermometerView.humOriginY));
        // Stops any pending location updates; onResume asks again only while locationRequested is
        // still set.
        removeLocationUpdates();


    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


}
