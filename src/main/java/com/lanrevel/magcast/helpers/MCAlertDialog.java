/*
 * Shows a message dialog whose OK button has no listener, so pressing it only dismisses the
 * dialog.
 */
package com.lanrevel.magcast.helpers;

import android.app.AlertDialog;
import android.content.Context;

public class MCAlertDialog {

    public static void showErrorWithText(String text, Context context) {

        new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
