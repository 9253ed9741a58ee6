/*
 * Runs one HTTP GET off the main thread for a latitude and longitude and parses the body's current
 * object into three numbers. On the main thread, onPostExecute copies the usable numbers into
 * MainActivity's static fields and sets each status, then redraws. A value that is missing or
 * unreadable stays NaN and turns into an error status instead of a number.
 */
package com.dorveren.real.time.thermometer.premium;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the current temperature (°C), relative humidity (%) and surface pressure (hPa) at one
 * place from the weather service named by the system property weather.url, and shows them.
 */
public class WeatherTask extends AsyncTask<Void, Void, double[]> {

    /**
     * Setting this system property sends the request to another base address; while it is unset,
     * DEFAULT_URL is used.
     */
    static final String URL_KEY = "weather.url";
    static final String DEFAULT_URL = "https://api.open-meteo.com/v1/forecast";

    /**
     * Set at the end of every onPostExecute, whether or not values came back, and never cleared in
     * this class.
     */
    static boolean loaded;

    private final MainActivity activity;
    private final double lat;
    private final double lng;

    public WeatherTask(MainActivity activity, double lat, double lng) {
        this.activity = activity;
        this.lat = lat;
        this.lng = lng;
    }

    /** Temperature, humidity and pressure; NaN for each that could not be read. */
    @Override
    protected double[] doInBackground(Void... params) {
        double[] values = {Double.NaN, Double.NaN, Double.NaN};
        try {
            // The doubles are appended as Java prints them, so lat 41.9 and lng 12.5 give
            // latitude=41.9&longitude=12.5. A latitude out of range such as 95 is sent unchanged;
            // if the server answers with an error status, getInputStream throws IOException and
            // all three values stay NaN.
            URL url = new URL(System.getProperty(URL_KEY, DEFAULT_URL) + "?latitude=" + lat + "&longitude=" + lng
                    + "&current=temperature_2m,relative_humidity_2m,surface_pressure");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            StringBuilder body = new StringBuilder();
            // Lines are joined without their breaks, which the JSON parser does not need;
            // try-with-resources closes the stream even when reading fails.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    body.append(line);
                }
            }
            // getJSONObject throws JSONException when current is missing, leaving all three NaN;
            // optDouble instead gives NaN for one missing or non-numeric field, so the other two
            // are kept.
            JSONObject current = new JSONObject(body.toString()).getJSONObject("current");
            values[0] = current.optDouble("temperature_2m");
            values[1] = current.optDouble("relative_humidity_2m");
            values[2] = current.optDouble("surface_pressure");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return values;
    }

    @Override
    protected void onPostExecute(double[] values) {
        // A field is overwritten only with a real number, so a failed value leaves the earlier one
        // in MainActivity.
        if (!Double.isNaN(values[0])) {
            MainActivity.currentTemp = (float) values[0];
        }
        if (!Double.isNaN(values[1])) {
            MainActivity.humidity = (float) values[1];
        }
        // A barometer reading that has already come is kept over the fetched pressure.
        if (!Double.isNaN(values[2]) && !activity.pressureReceived) {
            MainActivity.pressure = (float) values[2];
        }
        MainActivity.tempStatus = Double.isNaN(values[0]) ? "error" : null;
        MainActivity.humidityStatus = Double.isNaN(values[1]) ? "error" : null;
        // When the barometer has already reported, pressure gets no error status even if the fetch
        // found none, since the shown pressure comes from the sensor.
        MainActivity.pressureStatus = Double.isNaN(values[2]) && !activity.pressureReceived ? "error" : null;
        activity.pressureActive = true;
        loaded = true;
        // MainActivity's fields are passed instead of the array, so NaN never reaches
        // updateDisplay.
        MainActivity.updateDisplay(MainActivity.currentTemp, MainActivity.pressure, MainActivity.humidity, null, null, null);
        // The chart is requested, with no delay, only while initialDataShown is still false.
        if (!MainActivity.initialDataShown) {
            MainActivity.showChartDelayed(0);
        }
    }
}
