/*
 * Puts the pressure layout on screen at the coordinates MainActivity holds in pressureX and
 * pressureY when the view is built.
 */
package com.dorveren.real.time.thermometer.premium;

import android.content.Context;

/** The pressure readout at its stored place until the weather has come. */
public class BarometerView extends ReadoutView {

    public BarometerView(Context context) {
        super(context, R.layout.bar_layout, R.id.t_barometer, MainActivity.pressureX, MainActivity.pressureY);
    }
}
