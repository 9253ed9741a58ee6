/*
 * Adds nothing to AppCompatTextView; the two-argument constructor is the one the layout inflater
 * calls for a view declared in XML.
 */
package com.dorveren.real.time.thermometer.premium;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The app's name in the top bar; the chart sets its typeface to follow the chosen font. */
public class MyCustomTextView extends AppCompatTextView {

    public MyCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
