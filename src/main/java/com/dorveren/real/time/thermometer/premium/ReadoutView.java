/*
 * Serves as the base for the three placeholder readouts: each subclass passes its layout, the id
 * of its value text and its stored coordinates.
 */
package com.dorveren.real.time.thermometer.premium;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A readout layout with the no-value mark "-/-" at a given place, standing in rel_main until the
 * chart replaces it.
 */
class ReadoutView extends FrameLayout {

    ReadoutView(Context context, int layout, int valueId, float x, float y) {
        super(context);
        // Inflating with this view as root attaches the layout's views as children, which lets
        // findViewById on the next line find the value text.
        inflate(context, layout, this);
        ((TextView) findViewById(valueId)).setText("-/-");
        // setX and setY set the translation so the view's left and top land at x and y in the
        // parent, in pixels.
        setX(x);
        setY(y);
    }
}
