/*
 * Draws three inflated readout panels (temperature, pressure and humidity) onto one full-size view
 * and lets the user drag each panel with a finger. The panels are never added to a view hierarchy,
 * so the constructor inflates, measures and lays them out itself. Each onDraw copies text from
 * MainActivity statics into the panels, applies the selected typeface, and draws each panel onto
 * this view's canvas. Positions are kept twice: as absolute origins for hit testing, and as a
 * chain of offsets where barometer is relative to temperature and humidity is relative to
 * barometer. Touch handling updates both forms together, and because this state is static, every
 * instance shares it.
 */
package com.dorveren.real.time.thermometer.premium;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

public class ThermometerView extends View {

    /**
     * Inner layouts found inside the inflated panels; these, not the panel roots, are drawn and
     * hit-tested.
     */
    static LinearLayout tempLayout;
    static LinearLayout barometerLayout;
    static LinearLayout humidityLayout;


    static TextView tempValueText;
    static TextView barometerText;
    static TextView humidityText;

    static TextView tempLabelText;
    static TextView barLabelText;
    static TextView humLabelText;
    static TextView degreeSignText;


    /**
     * Inflated panel roots; being static, each constructor call replaces them for all instances.
     */
    static View tempView;
    static View barView;
    static View humidityView;

    // offsets used by onDraw: temp is absolute, barometer relative to temp, humidity relative to barometer
    static float tempOffsetX;
    static float tempOffsetY;
    static float barOffsetX;
    static float barOffsetY;
    static float humOffsetX;
    static float humOffsetY;

    // absolute positions of the layouts
    static float tempOriginX = tempOffsetX;
    static float tempOriginY = tempOffsetY;
    static float barOriginX = barOffsetX;
    static float barOriginY = barOffsetY;
    static float humOriginX = humOffsetX;
    static float humOriginY = humOffsetY;

    /**
     * Finger position at the previous event, so each ACTION_MOVE applies only the change since
     * then.
     */
    private float lastTouchX;
    private float lastTouchY;
    private float dragOffsetX;
    private float dragOffsetY;

    Rect tempHitRect;
    Rect barHitRect;
    Rect humHitRect;

    private int dragTarget = 0;  // 0 = none, 1 = temp, 2 = barometer, 3 = humidity, 4 = touched elsewhere


    /**
     * Examples: integerFormat turns 21.6 into "22", percentFormat turns 0.45 into "45%", and
     * decimalFormat turns 21 into "21.0".
     */
    NumberFormat integerFormat, percentFormat, decimalFormat;

    public ThermometerView(Context context) {
        // Delegates with no attributes and style 0.
        this(context, null, 0);
    }

    public ThermometerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // fill the parent
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // inflate needed layouts
        tempView = inflater.inflate(R.layout.temp_layout, null);
        // Detached views get no layout pass from a parent; without this measure and layout they
        // would have zero size and draw nothing.
        tempView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Each panel is laid out as a square whose side is the matching dimension resource.
        int tempViewSize = context.getResources().getDimensionPixelSize(R.dimen.lin_temp);
        tempView.layout(0, 0, tempViewSize, tempViewSize);

        humidityView = inflater.inflate(R.layout.hum_layout, null);
        humidityView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int humViewSize = context.getResources().getDimensionPixelSize(R.dimen.lin_hum);
        humidityView.layout(0, 0, humViewSize, humViewSize);

        barView = inflater.inflate(R.layout.bar_layout, null);
        barView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int barViewSize = context.getResources().getDimensionPixelSize(R.dimen.lin_bar);
        barView.layout(0, 0, barViewSize, barViewSize);

        // find views in the inflated layouts
        tempLayout = tempView.findViewById(R.id.lin_temp);

        barometerLayout = barView.findViewById(R.id.lin_barometer);


        humidityLayout = humidityView.findViewById(R.id.lin_humidity);

        tempValueText = tempView.findViewById(R.id.t_temperature);
        tempLabelText = tempView.findViewById(R.id.t_temp_text);

        barometerText = barView.findViewById(R.id.t_barometer);

        humidityText = humidityView.findViewById(R.id.t_humidity);

        degreeSignText = tempView.findViewById(R.id.t_deg_sign);

        barLabelText = barView.findViewById(R.id.t_bar_text);

        humLabelText = humidityView.findViewById(R.id.t_hum_text);

        // create number formats
        // ...for whole number values
        integerFormat = NumberFormat.getInstance(Locale.getDefault());
        integerFormat.setMaximumFractionDigits(0);
        integerFormat.setMinimumFractionDigits(0);

        // ...for percent values
        percentFormat = NumberFormat.getPercentInstance(Locale.getDefault());
        percentFormat.setMaximumFractionDigits(0);
        percentFormat.setMinimumFractionDigits(0);

        // ...for one decimal places
        decimalFormat = NumberFormat.getInstance(Locale.getDefault());
        decimalFormat.setMaximumFractionDigits(1);
        decimalFormat.setMinimumFractionDigits(1);


        // Saved absolute positions; at this point every offset still holds an absolute value.
        tempOffsetX = MainActivity.tempX;
        tempOffsetY = MainActivity.tempY;

        barOffsetX = MainActivity.pressureX;
        barOffsetY = MainActivity.pressureY;

        humOffsetX = MainActivity.humidityX;
        humOffsetY = MainActivity.humidityY;

        // Absolute origins are recorded before the offsets below are made relative, because the
        // subtractions need them.
        tempOriginX = tempOffsetX;
        tempOriginY = tempOffsetY;
        barOriginX = barOffsetX;
        barOriginY = barOffsetY;
        humOriginX = humOffsetX;
        humOriginY = humOffsetY;

        // Example: temp at (100,200), barometer at (150,400) and humidity at (300,500) give a
        // barometer offset of (50,200) and a humidity offset of (150,100).
        humOffsetX = humOriginX - barOriginX;
        humOffsetY = humOriginY - barOriginY;

        barOffsetX =barOriginX - tempOriginX;
        barOffsetY =barOriginY - tempOriginY;

    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Saved so that the three cumulative translations below can be undone.
        canvas.save();

        // update the three value texts
        {
            // New values appear only when something calls invalidate on this view.
            tempValueText.setText(MainActivity.tempText);
            humidityText.setText(MainActivity.humidityText);
            barometerText.setText(MainActivity.pressureText);

        }


        // typefaces for the selected font style
        if(MainActivity.fontStyle == 1){
            // A fontStyle of 1 selects the thin face, and any other value selects condensed; the
            // app name view in MainActivity is restyled as well.
            tempValueText.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
            humidityText.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
            barometerText.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
            tempLabelText.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
            degreeSignText.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
            humLabelText.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
            barLabelText.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));

            MainActivity.appNameView.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));

        }
        else{
            tempValueText.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            humidityText.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            barometerText.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            tempLabelText.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            degreeSignText.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            humLabelText.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            barLabelText.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            MainActivity.appNameView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        }




        // move to and draw temp layout
        {
            // Translations accumulate. With the example offsets, the canvas moves to (100,200),
            // then to (150,400), then to (300,500), which are the absolute positions.
            canvas.translate(tempOffsetX, tempOffsetY);
            tempLayout.draw(canvas);
        }

        // move to and draw barometer layout
        {
            canvas.translate(barOffsetX, barOffsetY);
            barometerLayout.draw(canvas);
        }

        // move to and draw humidity layout
        {
            canvas.translate(humOffsetX, humOffsetY);
            humidityLayout.draw(canvas);
        }


        // Returns the canvas to its untranslated state for any later drawing.
        canvas.restore();
    }

    // Handle drag of views - allows user to drag layouts around the visible area
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int action = event.getAction();
        // Only ACTION_DOWN and ACTION_MOVE are handled; every other action leaves the state
        // unchanged.
        switch (action) {
            case MotionEvent.ACTION_DOWN: {

                // find out what is being touched
                tempHitRect = new Rect();
                barHitRect = new Rect();
                humHitRect = new Rect();
                // getHitRect supplies each layout's width and height; offsetTo keeps that size but
                // moves the rectangle to the panel's drawn position.
                tempLayout.getHitRect(tempHitRect);
                barometerLayout.getHitRect(barHitRect);
                humidityLayout.getHitRect(humHitRect);
                // move the hit rects to where the layouts are drawn
                tempHitRect.offsetTo((int) tempOffsetX, (int) tempOffsetY);
                barHitRect.offsetTo((int) barOriginX, (int) barOriginY);
                humHitRect.offsetTo((int) humOriginX, (int) humOriginY);

                // decide what to move based on what was touched
                if (tempHitRect.contains((int) event.getX(), (int) event.getY())) {
                    // Checks run in order, so where panels overlap, temperature wins over
                    // barometer, and barometer wins over humidity.
                    dragTarget = 1;
                } else if (barHitRect.contains((int) event.getX(), (int) event.getY())) {
                    dragTarget = 2;
                } else if (humHitRect.contains((int) event.getX(), (int) event.getY())) {
                    dragTarget = 3;
                } else {
                    dragTarget = 4;  // none of the layouts was touched
                }
                float x = event.getX();
                float y = event.getY();
                lastTouchX = x;
                // Later moves are measured from here, so a new gesture never jumps by the distance
                // moved since the previous one.
                lastTouchY = y;

                break;
            }

            case MotionEvent.ACTION_MOVE: {

                // move any part of the display
                float x = event.getX();
                float y = event.getY();

                // Example: moving from (40,60) to (45,58) gives dx 5 and dy -2.
                float dx = x - lastTouchX;
                float dy = y - lastTouchY;

                dragOffsetX += dx;
                dragOffsetY += dy;

                if (dragTarget == 1) {
                    // The barometer offset is shifted back by the same amount, so its absolute
                    // position stays the same. For example, temp moving from 100 to 110 changes
                    // the barometer offset from 50 to 40, which keeps the barometer at 150.
                    tempOffsetX += dx;
                    tempOffsetY += dy;

                    barOffsetX -= dx;   // keep the barometer where it is
                    barOffsetY -= dy;

                    // The origin tracks the drawn position so the next hit test finds the panel
                    // where it now is.
                    tempOriginX += dx;
                    tempOriginY += dy;
                }

                if (dragTarget == 2) {
                    // Only humidity is compensated here; temperature is drawn before the
                    // barometer, so moving the barometer does not affect it.
                    barOffsetX += dx;
                    barOffsetY += dy;

                    humOffsetX -= dx;  // keep the humidity where it is
                    humOffsetY -= dy;

                    barOriginX += dx;
                    barOriginY += dy;

                }

                if (dragTarget == 3) {
                    // Humidity is last in the chain, so no other offset needs to change.
                    humOffsetX += dx;
                    humOffsetY += dy;

                    humOriginX += dx;
                    humOriginY += dy;
                }

                lastTouchX = x;
                lastTouchY = y;

                // Requests an onDraw, which redraws every panel at its updated offsets, even when
                // dragTarget is 4 and nothing moved.
                invalidate();
                break;
            }
        }

        // Returning true for ACTION_DOWN means this view receives the rest of the gesture's
        // events, including the moves.
        return true;
    }

}
