/*
 * Puts the humidity layout on screen at the coordinates MainActivity holds in humidityX and
 * humidityY when the view is built.
 */
package com.dorveren.real.time.thermometer.premium;

import android.content.Context;

/** The humidity readout at its stored place until the weather has come. */
public class HumidityView extends ReadoutView {

    public HumidityView(Context context) {
        super(context, R.layout.hum_layout, R.id.t_humidity, MainActivity.humidityX, MainActivity.humidityY);
    }
}
