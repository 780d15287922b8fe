package com.solbezo.childrensongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Stand-in for the dialog (id 0) that a promotion service would show; that service is not
 * rebuilt, so it is a plain dialog with the app's name.
 */
public class DialogFactory {

    static Dialog create(Activity activity) {
        // A null OK listener still closes the dialog when pressed.
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.app_name)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
