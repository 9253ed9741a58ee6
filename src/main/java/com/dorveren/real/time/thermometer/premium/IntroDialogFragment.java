/*
 * Builds a plain message dialog whose only button, OK, has no listener, so pressing it just
 * dismisses the dialog.
 */
package com.dorveren.real.time.thermometer.premium;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/** Shown on the first launch: what the screen shows, and that it asks for the location. */
public class IntroDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is rebuilt from resources each time, so a recreated fragment shows the same
        // text.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.app_name)
                .setMessage(R.string.intro_text)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
