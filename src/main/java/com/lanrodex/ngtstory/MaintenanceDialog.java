/*
 * Builds a one-button alert that shows a title, then the message, a blank line and a schedule. The
 * three strings travel in the fragment's arguments, so onCreateDialog reads them back from there.
 */
package com.lanrodex.ngtstory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MaintenanceDialog extends DialogFragment {
    public static MaintenanceDialog newInstance(String title, String message, String schedule) {
        // Making a dialog also clears SplashActivity's static transitionLocked flag, even before
        // the dialog is shown.
        SplashActivity.transitionLocked = false;
        MaintenanceDialog frag = new MaintenanceDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("schedule", schedule);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String schedule = getArguments().getString("schedule");

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message + "\n\n" + schedule)
                .setPositiveButton("OK", null)
                .create();
    }
}
