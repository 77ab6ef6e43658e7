/*
 * Reuses one static Toast: the first call creates it with that context and duration, and later
 * calls only replace its text.
 */
package com.zenlavik.widget;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    private static Toast sToast;

    public static Toast makeToast(Context context, CharSequence text, int duration) {
        if (sToast == null) {
            sToast = Toast.makeText(context, text, duration);
        } else {
            sToast.setText(text);
        }
        return sToast;
    }
}
