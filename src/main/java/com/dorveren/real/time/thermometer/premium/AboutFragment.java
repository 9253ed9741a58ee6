/*
 * Builds the about page in code as one full-size TextView, with no layout file.
 */
package com.dorveren.real.time.thermometer.premium;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** The about page, over the screen until back closes it. */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView about = new TextView(requireContext());
        about.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        about.setText(R.string.about_text);
        about.setBackgroundColor(Color.WHITE);
        about.setTextColor(Color.BLACK);
        // The 48 is in raw pixels, so the margin's physical size changes with screen density.
        about.setPadding(48, 48, 48, 48);
        // A clickable view takes every touch, so taps on the page never reach the screen drawn
        // beneath it.
        about.setClickable(true);
        return about;
    }
}
