// Mogoo SDK stand-in (not served): its dialog and the sign-in values it saved.
package com.mogoo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

public class Util {
    public static SharedPreferences saved(Context context) {
        return context.getSharedPreferences("mogoo_sdk", Context.MODE_PRIVATE);
    }

    public static void alert(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static String getValueFromSharedPreferencesSave(String key, Context context) {
        return saved(context).getString(key, "");
    }
}
