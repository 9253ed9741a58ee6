/*
 * Builds the exit prompt as an AlertDialog hosted by MainActivity. Building it marks the dialog as
 * shown on the activity. The positive button records the rating in shared preferences and in a
 * static flag, then opens the app's store page. The negative button finishes the activity.
 */
package com.dorveren.real.time.thermometer.premium;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/** Offered on back at the root: rate the app, or leave. Shown once per launch. */
public class ExitDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast means only MainActivity can host this dialog; any other host throws
        // ClassCastException.
        final MainActivity activity = (MainActivity) requireActivity();
        // Set as soon as the dialog is built, before any button is pressed.
        activity.dialogShown = true;
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.exit_text)
                .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes synchronously, so the rating is on disk before the store
                        // page opens; ratedFlag mirrors it for the running process.
                        MainActivity.prefs.edit().putBoolean(MainActivity.ratedKey, true).commit();
                        MainActivity.ratedFlag = true;
                        // If no app can show the page, the exception is dropped and the dialog
                        // just closes; the rating stays stored.
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + MainActivity.appPackage)));
                        } catch (ActivityNotFoundException anfe) {

                        }
                    }
                })
                .setNegativeButton(R.string.leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing closes MainActivity outright, so this back press ends the
                        // screen.
                        activity.finish();
                    }
                })
                .create();
    }
}
