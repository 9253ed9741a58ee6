/*
 * Returns, as its own view, the single settings view MainActivity keeps instead of inflating a new
 * one, so the controls keep the listeners and checked states already set on them.
 */
package com.dorveren.real.time.thermometer.premium;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** The settings screen: the settings view that MainActivity.onCreate inflated and wired. */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View settingsView = ((MainActivity) requireActivity()).settingsView;
        // It is first held by the settings dialog, which is never shown.
        if (settingsView.getParent() != null) {
            ((ViewGroup) settingsView.getParent()).removeView(settingsView);
        }
        // A view may have only one parent; returning it while the dialog still held it would make
        // the fragment's add throw IllegalStateException, hence the detach above.
        return settingsView;
    }
}
