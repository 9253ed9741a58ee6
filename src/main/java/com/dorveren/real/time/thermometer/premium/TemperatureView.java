/*
 * Puts the temperature layout on screen at the coordinates MainActivity holds in tempX and tempY
 * when the view is built.
 */
package com.dorveren.real.time.thermometer.premium;

import android.content.Context;

/** The temperature readout at its stored place until the weather has come. */
public class TemperatureView extends ReadoutView {

    public TemperatureView(Context context) {
        super(context, R.layout.temp_layout, R.id.t_temperature, MainActivity.tempX, MainActivity.tempY);
    }
}
